/*
 * Row data for an application or one of its components, extending RecyclerItem with package, path,
 * backup and component fields. App name and package name are kept in the inherited main and
 * secondary texts, so adapters that show those texts show them directly. The other strings stay
 * null and the booleans false until their setters are called.
 */
package scd.atools;

import android.graphics.drawable.Drawable;

public class RecyclerItemAppman extends RecyclerItem
{
    private String apkPath;
    private String dataDir;
    private String appMode;
    private String bakTime;
    private String srcDir;
    private String componentName;
    private String componentId;
    /**
     * Current and default enabled states are stored separately, so a caller can compare the two.
     */
    private boolean nowEnabled;
    private boolean defEnabled;
    private String componentType;


    public RecyclerItemAppman(Drawable icon, String text, String textSecondary) {
        super(icon, text, textSecondary);
    }

    public RecyclerItemAppman(Drawable icon, String text, String textSecondary, String textTertiary) {
        super(icon, text, textSecondary, textTertiary);
    }

    public RecyclerItemAppman(Drawable icon, String text, String textSecondary, String textTertiary, String textExtra) {
        super(icon, text, textSecondary, textTertiary, textExtra);
    }

    /**
     * Alias for the inherited main text; setAppName changes the same field.
     */
    public String getAppName() {
        return getText();
    }
    public void setAppName(String appName) {
        setText(appName);
    }

    /**
     * Alias for the inherited secondary text, so setTextSecondary and setPkgName overwrite each
     * other.
     */
    public String getPkgName() {
        return getTextSecondary();
    }
    public void setPkgName(String pkgName) {
        setTextSecondary(pkgName);
    }

    public String getApkPath() {
        return apkPath;
    }
    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getDataDir() {
        return dataDir;
    }
    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getAppMode() {
        return appMode;
    }
    public void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    public String getBakTime() {
        return bakTime;
    }
    public void setBakTime(String bakTime) {
        this.bakTime = bakTime;
    }

    public String getSrcDir() {
        return srcDir;
    }
    public void setSrcDir(String srcDir) {
        this.srcDir = srcDir;
    }

    public String getComponentName() {
        return componentName;
    }
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentId() {
        return componentId;
    }
    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public boolean getDefEnabled() {
        return defEnabled;
    }
    public void setDefEnabled(boolean defEnabled) {
        this.defEnabled = defEnabled;
    }

    public boolean getNowEnabled() {
        return nowEnabled;
    }
    public void setNowEnabled(boolean nowEnabled) {
    this.nowEnabled = nowEnabled;
}

    public String getComponentType() {
        return componentType;
    }
    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }
}
