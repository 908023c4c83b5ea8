package se.brideria.atak.plugin;

/**
 * AAPT generated resource identifiers for the plugin.
 */
public final class R {
  private R() {}

  /**
   * Provides access to color resources.
   */
  public static final class color {
    public static int darker_gray=0x7f010000;
    public static int heading_yellow=0x7f010001;
    public static int white=0x7f010002;

    private color() {}
  }

  /**
   * Provides access to dimen resources.
   */
  public static final class dimen {
    public static int auto_margin=0x7f020000;
    public static int fontSize=0x7f020001;

    private dimen() {}
  }

  /**
   * Provides access to drawable resources.
   */
  public static final class drawable {
    public static int btn_gray=0x7f030000;
    public static int ic_launcher=0x7f030001;
    public static int new_dark_button_bg=0x7f030002;
    public static int new_dark_button_disabled=0x7f030003;
    public static int new_dark_button_selected=0x7f030004;

    private drawable() {}
  }

  /**
   * Provides access to string resources.
   */
  public static final class string {
    public static int app_desc=0x7f040000;
    public static int app_name=0x7f040001;
    public static int versionName=0x7f040002;

    private string() {}
  }

  /**
   * Provides access to style resources.
   */
  public static final class style {
    public static int ATAKEditText=0x7f050000;
    public static int ATAKPluginTheme=0x7f050001;
    public static int ATAKSpinner=0x7f050002;
    public static int ATAKSpinnerDropDownItem=0x7f050003;
    public static int ATAKSpinnerItem=0x7f050004;
    public static int ATAKTheme=0x7f050005;
    public static int AppBaseTheme=0x7f050006;
    public static int AppTheme=0x7f050007;
    public static int FullDropdownStyle=0x7f050008;
    public static int PopupMenuTextAppearance=0x7f050009;
    public static int darkButton=0x7f05000a;
    public static int unpaddedButton=0x7f05000b;

    private style() {}
  }

  /**
   * Provides access to xml resources.
   */
  public static final class xml {
    public static int com_android_vending_archive_opt_out=0x7f060000;

    private xml() {}
  }
}
