/*
 * Holds app-wide constants: the preferences file name, option and intent-extra keys, default
 * values and permission request codes. It also holds a few mutable static fields used as shared
 * state. Because these fields are static, they live as long as the process, and every class that
 * uses them reads and writes the same values. They are not persisted, so they start from their
 * initial values again after the process restarts.
 */
package scd.atools;

import android.os.Bundle;

import java.util.ArrayList;

public class Global {
    // Nombre del archivo de preferencias.
    public static final String AT_PREFS_FILE = "AT_V2_preferences";
    
    // Nombres de opciones.
    public static final String AT_OPT_START_TAG = "AT_start_tag";
    public static final String AT_OPT_THEME = "AT_theme";
    public static final String AT_OPT_GLASS = "AT_glass";
    public static final String AT_OPT_SCREEN_ON = "AT_keep_screen_on";
    public static final String AT_OPT_TEXT_SIZE = "AT_text_size";
    public static final String AT_OPT_TEXT_FONT = "AT_text_font";
    public static final String AT_OPT_LIST_MODE = "AT_list_mode";
    public static final String AT_OPT_SORT_MODE = "AT_sort_mode";
    public static final String AT_OPT_ROOT = "AT_root";
    public static final String AT_OPT_SHOW_ROOT = "AT_show_root";
    public static final String AT_OPT_NOTIFIC = "AT_notific";
    public static final String AT_OPT_NFINDEX = "AT_nfindex";
    public static final String AT_OPT_SHORTCUTS = "AT_shortcuts";
    public static final String AT_OPT_ADS_OPTS = "AT_ads_options";
    public static final String AT_OPT_DND_MODE = "AT_dnd_mode";
    
    // Valores de opciones genericos.
    public static final String AT_DEF_TEXT_FONT = "system_default";
    public static final int AT_DEF_TEXT_SIZE = 14;
    
    // Opciones usadas por herramientas.
    public static final String AT_OPT_NFLOGCAT = "scd.atools.logcatservice_extra";
    public static final String AT_BLF_NOTIFIC = "AT_blf_notific";
    public static final String AT_SDF_NOTIFIC = "AT_sdf_notific";
    public static final String AT_CPM_SETONBOOT = "CM_set_on_boot";
    public static final String AT_CPM_SETSCMIN = "CM_set_sc_min";
    public static final String AT_CPM_SETSCMAX = "CM_set_sc_max";
    public static final String AT_CPM_SETSCGOV = "CM_set_sc_gov";
    public static final String AT_CPM_SETSCHED = "CM_set_sc_hed";
    
    // Extras de Intent.
    public static final String AT_RESTORE_TAG = "AT_restore_tag";
    public static final String AT_PREV_EXIT_OK = "AT_prev_exit_ok";
    public static final String BUNDLE_DIR = "DIR";
    public static final String BUNDLE_VOLNAME = "VOLNAME";
    public static final String BUNDLE_ROOTDIR = "ROOTDIR";
    
    public static final String AT_EULA_ACCEPTED = "eula.accepted";
    
    // Requests de permisos.
    public static final int AT_AM_LIST_REQUEST = 10100;
    /**
     * All eighteen request codes are distinct and together cover each multiple of ten from 10010
     * to 10180 once, so a result receiver can tell which request it answers from the code alone;
     * AT_FM_DEL and AT_FM_PASTE are listed out of numeric order.
     */
    public static final int AT_RM_FLOAT_REQUEST = 10110;
    public static final int AT_CM_FLOAT_REQUEST = 10120;
    public static final int AT_LC_FLOAT_REQUEST = 10130;
    public static final int AT_LF_FLOAT_REQUEST = 10140;
    public static final int AT_DF_FLOAT_REQUEST = 10150;
    public static final int AT_GM_LOC_REQUEST = 10160;
    public static final int AT_FL_CAM_REQUEST = 10170;
    public static final int AT_PT_SAVE_REQUEST = 10180;
    public static final int AT_FM_LIST_REQUEST = 10010;
    public static final int AT_FM_DEL_REQUEST = 10030;
    public static final int AT_FM_PASTE_REQUEST = 10020;
    public static final int AT_FM_DIR_REQUEST = 10040;
    public static final int AT_FM_TXT_REQUEST = 10050;
    public static final int AT_FM_SRC_REQUEST = 10060;
    public static final int AT_FM_FTP_REQUEST = 10070;
    public static final int AT_FM_MED_REQUEST = 10080;
    public static final int AT_TM_LIST_REQUEST = 10090;
    
    public static int cAction = -1;
    
    /**
     * Unlike AT_OPT_DND_MODE, which names a stored option, dndMode holds a value in memory only,
     * starting at 3.
     */
    public static int dndMode = 3;
    /**
     * A single list shared across the app that starts empty; it holds Bundles, so each entry can
     * carry any set of keyed values.
     */
    public static ArrayList<Bundle> cBoard = new ArrayList<Bundle>();
    
    /**
     * Starts at 1, and the two path bundles below are numbered 1 and 2, so the starting value
     * lines up with pathsTab1.
     */
    public static int currentTab = 1;
    /**
     * Both tab bundles start null, so code reading them must handle a tab for which nothing has
     * been stored yet.
     */
    public static Bundle pathsTab1 = null;
    public static Bundle pathsTab2 = null;
}
