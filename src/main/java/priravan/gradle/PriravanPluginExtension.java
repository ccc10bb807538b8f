/*
 * Holds the settings a build script gives the priravan extension and turns them into launcher
 * options. Each private field carries a javax.inject @Named annotation whose value is the option
 * name. toArguments reflects over the declared fields and, for every annotated field whose value
 * is not null, emits the pair --name, value. PriravanPluginAction.formatArguments writes that list
 * one item per line into WEB-INF/priravan.ini. The getters and setters do plain field access with
 * no checks, so any value, including an out-of-range port, passes through unchanged.
 */
package priravan.gradle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

/**
 * Gradle instantiates this class through project.getExtensions().create in PriravanPlugin, using
 * the implicit no-argument constructor.
 */
public class PriravanPluginExtension {

    @Named("webappsDir")
    private String webappsDir;

    @Named("prefix")
    private String prefix;

    @Named("commonLibFolder")
    private String commonLibFolder;

    /**
     * Numeric and Boolean settings use wrapper types so an unset value stays null and is left out
     * of the arguments; a primitive would default to 0 or false and would always be emitted.
     */
    @Named("controlPort")
    private Integer controlPort;

    @Named("httpPort")
    private Integer httpPort;

    @Named("httpListenAddress")
    private String httpListenAddress;

    @Named("httpKeepAliveTimeout")
    private Long httpKeepAliveTimeout;

    @Named("httpsPort")
    private Integer httpsPort;

    @Named("httpsListenAddress")
    private String httpsListenAddress;

    @Named("httpsKeepAliveTimeout")
    private Long httpsKeepAliveTimeout;

    @Named("httpsKeyStore")
    private String httpsKeyStore;

    /**
     * Its name contains "passw", so the value is masked in the build log, but it is still written
     * in plain text to priravan.ini.
     */
    @Named("httpsKeyStorePassword")
    private String httpsKeyStorePassword;

    @Named("httpsKeystoreType")
    private String httpsKeystoreType;

    @Named("httpsKeyManagerType")
    private String httpsKeyManagerType;

    @Named("sslProtocol")
    private String sslProtocol;

    @Named("ciphers")
    private String ciphers;

    @Named("realmClassName")
    private String realmClassName;

    /**
     * This name has a dot, unlike the field, so the option is written as --argumentsRealm.passwd.
     * It also contains passw, so toArguments masks it in the log like the keystore password.
     */
    @Named("argumentsRealm.passwd")
    private String argumentsRealmPasswd;

    @Named("argumentsRealm.roles")
    private String argumentsRealmRoles;

    /**
     * The underscore stays in the option, which comes out as --fileRealm_configFile.
     */
    @Named("fileRealm_configFile")
    private String fileRealmConfigFile;

    @Named("accessLoggerClassName")
    private String accessLoggerClassName;

    @Named("accessLoggerPattern")
    private String accessLoggerPattern;

    @Named("accessLoggerDirectory")
    private String accessLoggerDirectory;

    @Named("accessLoggerPrefix")
    private String accessLoggerPrefix;

    @Named("accessLoggerSuffix")
    private String accessLoggerSuffix;

    @Named("accessLoggerFileDateFormat")
    private String accessLoggerFileDateFormat;

    /**
     * The value is written with toString, so it appears as true or false.
     */
    @Named("accessLoggerRotatable")
    private Boolean accessLoggerRotatable;


    /**
     * toArguments reads the fields directly, not through these accessors, so changing a getter
     * does not change what is written to priravan.ini.
     */
    public String getWebappsDir() {
        return webappsDir;
    }

    public void setWebappsDir(String webappsDir) {
        this.webappsDir = webappsDir;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCommonLibFolder() {
        return commonLibFolder;
    }

    public void setCommonLibFolder(String commonLibFolder) {
        this.commonLibFolder = commonLibFolder;
    }

    public Integer getControlPort() {
        return controlPort;
    }

    public void setControlPort(Integer controlPort) {
        this.controlPort = controlPort;
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
        this.httpPort = httpPort;
    }

    public String getHttpListenAddress() {
        return httpListenAddress;
    }

    public void setHttpListenAddress(String httpListenAddress) {
        this.httpListenAddress = httpListenAddress;
    }

    public Long getHttpKeepAliveTimeout() {
        return httpKeepAliveTimeout;
    }

    public void setHttpKeepAliveTimeout(Long httpKeepAliveTimeout) {
        this.httpKeepAliveTimeout = httpKeepAliveTimeout;
    }

    public Integer getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(Integer httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getHttpsListenAddress() {
        return httpsListenAddress;
    }

    public void setHttpsListenAddress(String httpsListenAddress) {
        this.httpsListenAddress = httpsListenAddress;
    }

    public Long getHttpsKeepAliveTimeout() {
        return httpsKeepAliveTimeout;
    }

    public void setHttpsKeepAliveTimeout(Long httpsKeepAliveTimeout) {
        this.httpsKeepAliveTimeout = httpsKeepAliveTimeout;
    }

    public String getHttpsKeyStore() {
        return httpsKeyStore;
    }

    public void setHttpsKeyStore(String httpsKeyStore) {
        this.httpsKeyStore = httpsKeyStore;
    }

    public String getHttpsKeyStorePassword() {
        return httpsKeyStorePassword;
    }

    public void setHttpsKeyStorePassword(String httpsKeyStorePassword) {
        this.httpsKeyStorePassword = httpsKeyStorePassword;
    }

    public String getHttpsKeystoreType() {
        return httpsKeystoreType;
    }

    public void setHttpsKeystoreType(String httpsKeystoreType) {
        this.httpsKeystoreType = httpsKeystoreType;
    }

    public String getHttpsKeyManagerType() {
        return httpsKeyManagerType;
    }

    public void setHttpsKeyManagerType(String httpsKeyManagerType) {
        this.httpsKeyManagerType = httpsKeyManagerType;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public String getCiphers() {
        return ciphers;
    }

    public void setCiphers(String ciphers) {
        this.ciphers = ciphers;
    }

    public String getRealmClassName() {
        return realmClassName;
    }

    public void setRealmClassName(String realmClassName) {
        this.realmClassName = realmClassName;
    }

    public String getArgumentsRealmPasswd() {
        return argumentsRealmPasswd;
    }

    public void setArgumentsRealmPasswd(String argumentsRealmPasswd) {
        this.argumentsRealmPasswd = argumentsRealmPasswd;
    }

    public String getArgumentsRealmRoles() {
        return argumentsRealmRoles;
    }

    public void setArgumentsRealmRoles(String argumentsRealmRoles) {
        this.argumentsRealmRoles = argumentsRealmRoles;
    }

    public String getFileRealmConfigFile() {
        return fileRealmConfigFile;
    }

    public void setFileRealmConfigFile(String fileRealmConfigFile) {
        this.fileRealmConfigFile = fileRealmConfigFile;
    }

    public String getAccessLoggerClassName() {
        return accessLoggerClassName;
    }

    public void setAccessLoggerClassName(String accessLoggerClassName) {
        this.accessLoggerClassName = accessLoggerClassName;
    }

    public String getAccessLoggerPattern() {
        return accessLoggerPattern;
    }

    public void setAccessLoggerPattern(String accessLoggerPattern) {
        this.accessLoggerPattern = accessLoggerPattern;
    }

    public String getAccessLoggerDirectory() {
        return accessLoggerDirectory;
    }

    public void setAccessLoggerDirectory(String accessLoggerDirectory) {
        this.accessLoggerDirectory = accessLoggerDirectory;
    }

    public String getAccessLoggerPrefix() {
        return accessLoggerPrefix;
    }

    public void setAccessLoggerPrefix(String accessLoggerPrefix) {
        this.accessLoggerPrefix = accessLoggerPrefix;
    }

    public String getAccessLoggerSuffix() {
        return accessLoggerSuffix;
    }

    public void setAccessLoggerSuffix(String accessLoggerSuffix) {
        this.accessLoggerSuffix = accessLoggerSuffix;
    }

    public String getAccessLoggerFileDateFormat() {
        return accessLoggerFileDateFormat;
    }

    public void setAccessLoggerFileDateFormat(String accessLoggerFileDateFormat) {
        this.accessLoggerFileDateFormat = accessLoggerFileDateFormat;
    }

    public Boolean getAccessLoggerRotatable() {
        return accessLoggerRotatable;
    }

    public void setAccessLoggerRotatable(Boolean accessLoggerRotatable) {
        this.accessLoggerRotatable = accessLoggerRotatable;
    }

    /**
     * Builds the flat option list, two strings per set field; with only httpPort=8080 and
     * prefix=/app set, the list holds --httpPort, 8080, --prefix and /app.
     */
    public List<String> toArguments() throws IllegalArgumentException, IllegalAccessException {

        List<String> argList = new ArrayList<String>();
        // Only fields declared in this class are read, not inherited ones. getDeclaredFields
        // promises no order, so the pairs may come out in a different order from the source; each
        // name still sits directly before its value.
        Field[] fields = PriravanPluginExtension.class.getDeclaredFields();
        for (Field field : fields) {
            Named argName = field.getAnnotation(Named.class);
            // The fields are private, so field.get would throw IllegalAccessException without this
            // call.
            field.setAccessible(true);
            if (argName != null) {
                String name = argName.value();
                Object value = field.get(this);
                // A null field means the setting was never given, so neither the name nor the
                // value is added.
                if (value != null) {
                    // The pair goes in as two list entries rather than name=value, so
                    // formatArguments puts them on separate lines.
                    argList.add("--" + name);
                    argList.add(value.toString());
                    // passwords are not written to the build output
                    String shown = name.toLowerCase().contains("passw") ? "****" : value.toString();
                    // The masked text is only for the log; argList already holds the real value.
                    System.out.printf("priravan setting => %s=%s\n", name, shown);
                }
            }

        }
        // An extension with nothing set returns an empty list, which gives an empty priravan.ini.
        return argList;
    }

}
