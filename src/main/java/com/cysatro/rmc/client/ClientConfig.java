/*
 * Holds the client's settings. The ArgumentSet and Argument annotations fill them from
 * command-line options, and every option has a default and is not required. Client reads the
 * tenant, router, client id, device fields and cache size through the plain getters. getDataDir
 * works out a per-client folder and keeps it when none was given.
 */
package com.cysatro.rmc.client;

import com.jalmenia.common.cli.Argument;
import com.jalmenia.common.cli.ArgumentSet;
import com.jalmenia.common.util.StringUtils;

import java.io.File;

@ArgumentSet
public class ClientConfig {
    public static final String DEFAULT_TENANT = "tenant.example";
    public static final String DEFAULT_ROUTER = "https://router.tenant.example/router";

    /**
     * Used both to look up the server through the router and as the tenant parameter in requests.
     */
    @Argument(shortName = "t", description = "Tenant name, default = tenant.example", hasArg = true, required = false, defaultValue = DEFAULT_TENANT)
    private String tenant;
    @Argument(shortName = "e", description = "Email address, default = client_0001@tenant.example", hasArg = true, required = false, defaultValue = "client_0001@tenant.example")
    private String email;
    @Argument(shortName = "p", description = "Password, default = well known password", hasArg = true, required = false, defaultValue = "<password>")
    private String password;
    /**
     * lookupTenant appends /rs/q/tenant/ and the name to this base URL, so a trailing slash would
     * give a double slash.
     */
    @Argument(description = "Router url, default = https://router.tenant.example/router", hasArg = true, required = false, defaultValue = DEFAULT_ROUTER)
    private String router;
    @Argument(shortName = "u", description = "User name for register a new user, default = test", hasArg = true, required = false, defaultValue = "test")
    private String userName;
    /**
     * Sent as the client_id header on each request, and also names the default data folder.
     */
    @Argument(shortName = "i", description = "Client id, default = client_0001", hasArg = true, required = false, defaultValue = "client_0001")
    private String clientId;
    @Argument(shortName = "D", description = "Device id, default = client_0001", hasArg = true, required = false, defaultValue = "device_0001")
    private String deviceId;
    /**
     * The string default is parsed to an int; Client.share sends it back as a decimal string.
     */
    @Argument(description = "Device type, default = 200", hasArg = true, required = false, defaultValue = "200")
    private int deviceType;
    /**
     * Number of tokens requested each time a membership's cache runs empty in
     * Client.getEncryptionToken.
     */
    @Argument(description = "Token cache size, default = 10", hasArg = true, required = false, defaultValue = "10")
    private int cacheSize;
    /**
     * The empty default makes getDataDir build the path itself.
     */
    @Argument(description = "Client data dir, default = .rmc directory under home folder", hasArg = true, required = false, defaultValue = "")
    private String dataDir;

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getTenant() {
        return tenant;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public String getRouter() {
        return router;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataDir() {
        // A null or empty value triggers the default path, and the result is stored, so later
        // changes to clientId do not move it. For example, home /home/u and client id client_0001
        // give /home/u/.rmc/client_0001.
        if (StringUtils.isEmpty(dataDir)) {
            File home = new File(System.getProperty("user.home"), ".rmc");
            dataDir = new File(home, clientId).getAbsolutePath();
        }
        return dataDir;
    }
}
