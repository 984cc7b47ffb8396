/*
 * Runs one simulated client whose state lives in a per-client data directory. The usual order is
 * loadConfig, then the constructor, then init. init opens the directory, restores any saved user
 * and key store, and then runs the parent's init. setUser keeps user.json in step with the current
 * user, and reset deletes the whole directory. convertFile needs a user, then uploads a local file
 * and writes the server's reply beside it.
 */
package com.cysatro.rmc.ui.simulator;

import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.file.FileUtils;
import com.jalmenia.common.logging.Logger;
import com.cysatro.common.shared.JsonUser;
import com.cysatro.common.util.GsonUtils;
import com.cysatro.common.util.KeyManager;
import com.cysatro.rmc.UserPrefs;
import com.cysatro.rmc.client.Client;
import com.cysatro.rmc.client.ClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

public class Simulator extends Client {

    /** The router of clients when File > Settings has stored none. */
    public static final String DEFAULT_ROUTER = "https://r.vendor.example/router";

    /**
     * Taken from the config's data dir; holds config.json, user.json and km.bks, and is deleted as
     * a whole by reset.
     */
    private File dataDir;

    public Simulator(ClientConfig config, Log log) {
        super(config, log);
        this.dataDir = new File(config.getDataDir());
    }

    /**
     * A readable config.json is returned as stored. If reading fails, the error is logged and
     * defaults are built. The directory name becomes the client id, device id and user name, and
     * the start of the email, so a directory "sim7" gives client id "sim7".
     */
    public static ClientConfig loadConfig(File dataDir) {
        UserPrefs prefs = UserPrefs.getInstance();
        File configFile = new File(dataDir, "config.json");
        if (configFile.exists()) {
            try {
                return GsonUtils.GSON.fromJson(FileUtils.toString(configFile),
                        ClientConfig.class);
            } catch (IOException e) {
                Logger.warning(e);
            }
        }

        String clientId = dataDir.getName();
        ClientConfig config = new ClientConfig();
        config.setClientId(clientId);
        config.setDeviceId(clientId);
        config.setDeviceType(200);
        config.setCacheSize(1);
        config.setTenant("vendor.example");
        config.setUserName(clientId);
        config.setPassword("CHANGE_ME");
        config.setEmail(clientId + "@vendor.example");
        // The router is read from preferences each time defaults are built, falling back to
        // DEFAULT_ROUTER when none is stored.
        config.setRouter(prefs.getString("router", DEFAULT_ROUTER));

        config.setDataDir(dataDir.getAbsolutePath());
        return config;
    }

    @Override
    public void init() throws IOException, GeneralSecurityException {
        // If the directory cannot be created, init returns early, so the user, the key manager and
        // the parent's init are all skipped.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            Logger.error("Failed to create client data dir.");
            return;
        }

        File configFile = new File(dataDir, "user.json");
        if (configFile.exists()) {
            try {
                // A read error is only logged, so the user keeps whatever value it had before.
                user = GsonUtils.GSON.fromJson(FileUtils.toString(configFile),
                        JsonUser.class);
            } catch (IOException e) {
                Logger.warning(e);
            }
        }

        File keystore = new File(dataDir, "km.bks");
        km = KeyManager.newKeyManager(keystore, "CHANGE_ME".toCharArray(),
                null);
        super.init();
    }

    @Override
    public void reset() {
        // The parent resets first, then the files go. A failed delete is only logged at debug
        // level.
        super.reset();
        if (!FileUtils.deleteFile(dataDir)) {
            Logger.debug("Failed to remove folder:",
                    dataDir.getAbsolutePath());
        }

        UserPrefs prefs = UserPrefs.getInstance();
        // Refreshes the router from preferences so the config follows the current setting.
        config.setRouter(prefs.getString("router", DEFAULT_ROUTER));
    }

    @Override
    protected void setUser(JsonUser user) {
        super.setUser(user);
        File configFile = new File(dataDir, "user.json");
        // A null user removes user.json, so a later init restores no user. Otherwise the file is
        // overwritten with the user's JSON. A write error is logged after the parent has already
        // stored the user.
        if (user == null) {
            FileUtils.deleteFile(configFile);
        } else {
            Writer writer = null;
            try {
                writer = FileUtils.getWriter(configFile);
                writer.write(GsonUtils.GSON.toJson(user));
            } catch (IOException e) {
                Logger.error(e);
            } finally {
                IoHelper.closeQuietly(writer);
            }
        }
    }

    public void convertFile(File in) throws IOException {
        HttpURLConnection conn = null;
        InputStream fis = null;
        OutputStream fos = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            fis = new FileInputStream(in);
            // The request URL joins the tenant's lookup result, the user id, the ticket and the
            // URL-encoded file name; for example, "a b.txt" is sent as "a+b.txt".
            String rms = lookupTenant(config.getTenant());
            StringBuilder sb = new StringBuilder(512);
            sb.append(rms).append("/rs/convert/file/");
            sb.append(user.getUserId()).append('/').append(user.getTicket());
            sb.append("?fileName=")
                    .append(URLEncoder.encode(in.getName(), "UTF-8"));
            URL url = new URL(sb.toString());
            HttpURLConnection.setFollowRedirects(false);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(90000);
            conn.setDoOutput(true);
            os = conn.getOutputStream();

            IoHelper.transferData(fis, os);
            // Closing the body completes the upload before the response code is read. Setting os
            // to null keeps the finally block from closing it again.
            os.close();
            os = null;

            int code = conn.getResponseCode();
            // Any status other than 200 throws, and no output file is made.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Convert file failed: "
                        + conn.getResponseMessage());
            }

            is = conn.getInputStream();
            // The output goes next to the input, so "report.pdf" yields "report.pdf.converted",
            // replacing any earlier file.
            File out = new File(in.getParentFile(), in.getName() + ".converted");
            fos = new FileOutputStream(out);
            IoHelper.transferData(is, fos);
        } finally {
            // Every stream is closed quietly and the connection dropped, whether the conversion
            // succeeded or threw.
            IoHelper.closeQuietly(is);
            IoHelper.closeQuietly(os);
            IoHelper.closeQuietly(fis);
            IoHelper.closeQuietly(fos);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the client's own config object, not a copy.
     */
    public ClientConfig getConfig() {
        return config;
    }

    public File getDataDir() {
        return dataDir;
    }

}
