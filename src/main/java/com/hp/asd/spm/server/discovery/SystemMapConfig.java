package com.hp.asd.spm.server.discovery;

/**
 * Configuration options (properties).
 * 
 */
public interface SystemMapConfig
{

    /**
     * Directory for all files regarding al the platforms.
     */
    static final String DIRECTORY = "systemmap.directory";

    /**
     * Default directory where platform information files are saved (cache files
     * and XML backups of go-file.)
     */
    static final String DEFAULT_DIRECTORY = "data";

    /**
     * Directory where Superdome Management Console software is installed.
     */
    public static final String SMC_DIRECTORY = "systemmap.ams.directory";

    /**
     * Default installation directory for Superdome Management Console.
     */
    public static final String DEFAULT_SMCDIRECTORY = "/usr/opt/ams";

    /**
     * Path to Cell Manager configuration XML file, relative to the SMC_DIR
     * directory.
     */
    public static final String SYSMAPPATH = "systemmap.xmlpath";

    /**
     * Default path to Cell Manager configuration XML file, relative to SMC_DIR.
     */
    public static final String DEFAULT_SYSMAPPATH = "config/SystemMap.xml";

    /**
     * Path to amsmgr command, relative to SMC_DIR directory.
     */
    public static final String MGRPATH = "systemmap.amsmgr";

    /**
     * Default path to amsmgr command, relative to SMC_DIR directory.
     */
    public static final String DEFAULT_MGRPATH = "bin/amsmgr";

    /**
     * Options pattern used to execute amsmgr commands.
     */
    public static final String MGROPTS = "systemmap.amsmgr.opt";

    /**
     * Path to cmf.conf from SMC_DIR
     */
    public static final String CMFCONFPATH = "systemmap.cmf.confpath";

    /**
     * Default path to cmf.conf file, relative to SMC_DIR.
     */
    public static final String DEFAULT_CMFCONFPATH = "config/cmf.conf";

    /**
     * Init script for CMF.
     */
    public static final String CMFINITSCRIPT = "systemmap.cmf.init";

    /**
     * Default CMF init script.
     */
    public static final String DEFAULT_CMFINITSCRIPT = "/sbin/init.d/cmfd";

    /**
     * Directory where platform models files are. If path is not absolute, it
     * will be relative to SMC_DIR.
     */
    public static final String MODELSPATH = "systemmap.models";

    /**
     * Default directory for model files. It will be relative to SMC_DIR.
     */
    public static final String DEFAULT_MODELSPATH = "config/models";

    /**
     * Directory where OS type definition files are. If path is not absolute, it
     * will be relative to SMC_DIR.
     */
    public static final String OSTYPESPATH = "systemmap.ostypes";

    /**
     * Default directory for OS type files. It will be relative to SMC_DIR.
     */
    public static final String DEFAULT_OSTYPESPATH = "config/ostypes";

    /**
     * Path to templates directory.
     */
    public static final String TEMPLATESPATH = "systemmap.templates";

    /**
     * Default path to template directory relative to SMC_DIR.
     */
    public static final String DEFAULT_TEMPLATESPATH = "config/templates";

    /**
     * Path to \<Refreshers/> file, containing Refresher objects.
     */
    public static final String REFRESHERPATH = "systemmap.refreshers";

    /**
     * Default path to refreshers file. It will be relative to SMC_DIR.
     */
    public static final String DEFAULT_REFRESHERPATH = "config/Refreshers.xml";

    /**
     * Path to ams.conf from SMC_DIR
     */
    public static final String AMSCONFPATH = "systemmap.amsconf";

    /**
     * Default path to ams.conf file, relative to SMC_DIR.
     */
    public static final String DEFAULT_AMSCONFPATH = "config/ams.conf";

    /**
     * SPM user configuration directory.
     */
    public static final String SPMUSERCONF = "systemmap.spmconfdir";

    /**
     * Default SPM user configuration directory, relative to SMC_DIR.
     */
    public static final String DEFAULT_SPMUSERCONF = "config";

    /**
     * XML tag specific to configuration.
     */
    public static final String TAG_REFRESHERS = "Refreshers";

    /**
     * These tag and attribute names must match the XML exactly, because DOM lookups by name are
     * case-sensitive.
     */
    public static final String TAG_REFRESHER = "Refresher";

    public static final String TAG_CLASS = "Class";

    public static final String TAG_MODEL = "Model";

    /**
     * Read as an attribute on an element of the refreshers file, not as a configuration property
     * key like the constants above.
     */
    public static final String ATTR_PERIOD = "period";

    public static final String ATTR_PLATFORMTYPE = "platformType";

}
