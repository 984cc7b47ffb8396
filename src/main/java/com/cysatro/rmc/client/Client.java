/*
 * Talks to a tenant's REST server, found through a router, to sign a user in, keep the session
 * alive, and get the keys that protect NXL files and open them again. A login call stores the
 * returned user, and later requests that need them send that user's id and ticket. Encryption
 * takes tokens from a per-membership cache. requestNewTokens fills that cache after it gets a
 * member certificate and computes Diffie-Hellman agreement values. Decryption and sharing instead
 * fetch one token per file from the file owner's tenant. Server addresses are cached by tenant
 * name in a static map that every instance shares.
 */
package com.cysatro.rmc.client;

import com.jalmenia.common.codec.Base64Codec;
import com.jalmenia.common.codec.Hex;
import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.logging.Logger;
import com.jalmenia.common.security.KeyUtils;
import com.jalmenia.common.util.StringUtils;
import com.cysatro.common.shared.HeartbeatItem;
import com.cysatro.common.shared.JsonMembership;
import com.cysatro.common.shared.JsonRequest;
import com.cysatro.common.shared.JsonResponse;
import com.cysatro.common.shared.JsonSharing;
import com.cysatro.common.shared.JsonUser;
import com.cysatro.common.shared.JsonWraper;
import com.cysatro.common.util.AuthUtils;
import com.cysatro.common.util.GsonUtils;
import com.cysatro.common.util.KeyManager;
import com.cysatro.common.util.RestClient;
import com.cysatro.nxl.FileInfo;
import com.cysatro.nxl.FilePolicy;
import com.cysatro.nxl.NxlException;
import com.cysatro.nxl.NxlFile;
import com.cysatro.nxl.Rights;
import com.cysatro.nxl.Section;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.interfaces.DHPublicKey;

public class Client {
    /**
     * Shared by every Client in the JVM and filled only by lookupTenant; reset clears it for all
     * instances, not just the caller.
     */
    private static final ConcurrentHashMap<String /*tenant name*/, String /*tenant RMS*/> RMS_CACHE = new ConcurrentHashMap<String, String>();

    protected ClientConfig config;
    protected Client.Log log;
    protected JsonUser user;
    /**
     * Holds member private keys and certificate chains. init creates it and reset drops it, and
     * requestMemberCertificate needs it to be non-null.
     */
    protected KeyManager km;
    /**
     * Makes init create the key manager only once, until reset clears the flag.
     */
    protected boolean initialized;
    /**
     * Filled once per membership by requestNewTokens. Index 0 is the root agreement value; index 1
     * stays null unless the certificate chain has three entries.
     */
    private Map<String /*MembershipId*/, BigInteger[] /*Agreements*/> agreementsMap;
    /**
     * Unused encryption tokens per membership. getEncryptionToken takes from the end of each list
     * and requestNewTokens appends to it; both maps are plain HashMaps with no locking, unlike the
     * static cache.
     */
    private Map<String /*MembershipId*/, List<Token>> tokens;

    public Client(ClientConfig config, Client.Log log) {
        this.config = config;
        this.log = log;
        this.agreementsMap = new HashMap<String, BigInteger[]>();
        this.tokens = new HashMap<String, List<Token>>();
    }

    public JsonUser getLoginUser() {
        return user;
    }

    public JsonMembership getDefaultMembership() {
        // Returns the first membership of the signed-in user, so a user must have been set by a
        // login call; a null user throws NullPointerException.
        return user.getMemberships().get(0);
    }

    public void logout() {
        // Only the user is cleared; cached tokens, agreements and stored keys stay for the next
        // login.
        setUser(null);
    }

    public boolean hasLogin() throws IOException, GeneralSecurityException {
        // Calls init first so the key manager exists for later token requests. The ttl is compared
        // with the current epoch milliseconds, so it is an absolute expiry time rather than a
        // duration.
        init();
        return user != null && user.getTtl() > System.currentTimeMillis();
    }

    public BigInteger[] getAgreements(String membershipId) {
        return agreementsMap.get(membershipId);
    }

    public void init() throws IOException, GeneralSecurityException {
        if (initialized) {
            return;
        }
        if (km == null) {
            km = KeyManager.newKeyManager(null, "<keystore-password>".toCharArray(), null);
        }
        initialized = true;
    }

    public void reset() {
        setUser(null);
        agreementsMap.clear();
        tokens.clear();
        km = null;
        initialized = false;
        RMS_CACHE.clear();
    }

    public int register(String email, String password, String displayName)
            throws IOException, GeneralSecurityException {
        // A caller who is already signed in gets HTTP_OK without any request being sent.
        if (hasLogin()) {
            return HttpURLConnection.HTTP_OK;
        }
        // The returned string is not used. The call performs the tenant GET and, through
        // lookupTenant, caches the server address used on the next line.
        getSsoUrl();
        String rms = lookupTenant(config.getTenant());
        String path = rms + "/rs/usr/register?tenant=" + URLEncoder.encode(config.getTenant(), "UTF-8");
        StringBuilder sb = new StringBuilder(256);
        sb.append("email=").append(URLEncoder.encode(email, "UTF-8")).append("&password=");
        // The password is sent as the hex-encoded MD5 digest of its bytes, not as plain text.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(StringUtils.toBytesQuietly(password));
        sb.append(Hex.toHexString(md5.digest()));
        sb.append("&displayName=").append(URLEncoder.encode(displayName, "UTF-8"));
        String req = sb.toString();
        log.log("POST " + path, false);
        // keep the password digest out of the log
        log.log(req.replaceFirst("password=[^&]*", "password=****"));
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        prop.setProperty("Content-Type", "application/x-www-form-urlencoded");
        String ret = RestClient.sendRequest(path, "POST", prop, req, false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        // On failure any earlier user is cleared and the server's status code is returned, so
        // callers compare the result with HTTP_OK.
        if (resp.hasError()) {
            logout();
            return resp.getStatusCode();
        }
        // The user object comes in the response's extra field; storing it makes hasLogin true
        // until its ttl passes.
        setUser(resp.getExtra(JsonUser.class));
        return HttpURLConnection.HTTP_OK;
    }

    public boolean login(String email, String password) throws IOException, GeneralSecurityException {
        if (hasLogin()) {
            return true;
        }
        getSsoUrl();
        String rms = lookupTenant(config.getTenant());
        String path = rms + "/rs/usr?tenant=" + URLEncoder.encode(config.getTenant(), "UTF-8");
        StringBuilder sb = new StringBuilder();
        sb.append("email=").append(URLEncoder.encode(email, "UTF-8")).append("&password=");
        // Unlike register, a missing MD5 algorithm is only logged here, and the request then goes
        // out with an empty password value.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(StringUtils.toBytesQuietly(password));
            sb.append(Hex.toHexString(md5.digest()));
        } catch (GeneralSecurityException e) {
            Logger.error(e);
        }
        String req = sb.toString();
        log.log("POST " + path, false);
        // keep the password digest out of the log
        log.log(req.replaceFirst("password=[^&]*", "password=****"));
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        prop.setProperty("Content-Type", "application/x-www-form-urlencoded");
        String ret = RestClient.sendRequest(path, "POST", prop, req, false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        // A rejected login clears any stored user and reports false rather than the status code.
        if (resp.hasError()) {
            logout();
            return false;
        }
        setUser(resp.getExtra(JsonUser.class));
        return true;
    }

    public boolean loginWithTicket(int userId, String ticket)
            throws IOException, GeneralSecurityException {
        if (hasLogin()) {
            return true;
        }
        // Unlike login, this skips getSsoUrl and signs in with an existing user id and ticket.
        // Both are placed directly in the URL path without URL encoding.
        String rms = lookupTenant(config.getTenant());
        String path = rms + "/rs/usr/profile/" + userId + '/' + ticket;
        log.log("GET " + path, false);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "GET", prop, null, false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        if (resp.hasError()) {
            logout();
            return false;
        }
        setUser(resp.getExtra(JsonUser.class));
        return true;
    }

    public String getSsoUrl() throws IOException {
        String tenant = config.getTenant();
        String rms = lookupTenant(tenant);
        String path = rms + "/rs/tenant?tenant=" + URLEncoder.encode(tenant, "UTF-8");
        log.log("GET " + path, false);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        // Returns the raw response body without parsing it as a JsonResponse, unlike the other
        // calls.
        String ret = RestClient.sendRequest(path, "GET", prop, null, true);
        log.log(ret, true);
        return ret;
    }

    public JsonResponse heartbeat(List<HeartbeatItem> items) throws IOException {
        String tenant = config.getTenant();
        String rms = lookupTenant(tenant);
        String path = rms + "/rs/heartbeat?tenant=" + URLEncoder.encode(config.getTenant(), "UTF-8");
        JsonRequest req = new JsonRequest();
        // Requires a signed-in user, because the user id and ticket are read with no null check;
        // platformId is fixed at 0.
        req.addParameter("userId", String.valueOf(user.getUserId()));
        req.addParameter("ticket", user.getTicket());
        req.addParameter("platformId", 0);
        req.addParameter("objects", items);
        log.log("POST " + path, false);
        log.log(req);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "POST", prop, req.toJson(), false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        // Errors are only logged. The response is returned either way, so the caller must check
        // hasError itself.
        if (resp.hasError()) {
            Logger.error("Heartbeat failed: " + resp.getMessage());
        }
        return resp;
    }

    public JsonResponse checkupdate(String arch, int platformId, String version) throws IOException {
        String tenant = config.getTenant();
        String rms = lookupTenant(tenant);
        String path = rms + "/rs/upgrade?tenant=" + URLEncoder.encode(config.getTenant(), "UTF-8");
        // Needs no signed-in user: only the architecture, platform id and version are sent.
        JsonRequest req = new JsonRequest();
        req.addParameter("processorArch", arch);
        req.addParameter("platformId", platformId);
        req.addParameter("currentVersion", version);
        log.log("POST " + path, false);
        log.log(req);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "POST", prop, req.toJson(), false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        if (resp.hasError()) {
            Logger.error("Failed to check for update: " + resp.getMessage());
        }
        return resp;
    }

    public Token getEncryptionToken() throws GeneralSecurityException, IOException {
        return getEncryptionToken(getDefaultMembership());
    }

    public Token getEncryptionToken(JsonMembership membership) throws GeneralSecurityException, IOException {
        // Tokens are cached per membership, so a file only gets a token of its own owner
        List<Token> cached = tokens.computeIfAbsent(membership.getId(), id -> new ArrayList<Token>());
        // An empty list is refilled with a batch of config.getCacheSize() tokens. requestNewTokens
        // appends to this same list object, so cached sees the new tokens without a second lookup.
        if (cached.isEmpty()) {
            requestNewTokens(membership, config.getCacheSize());
        }
        // Works last in, first out. With a cache size of 10, the first call returns the last token
        // added and leaves 9. If the server returns no tokens, remove(-1) throws
        // IndexOutOfBoundsException.
        return cached.remove(cached.size() - 1);
    }

    public String getToken(NxlFile nxl) throws IOException, NxlException {
        String duid = nxl.getDuid();
        String owner = nxl.getOwner();
        BigInteger agreement = nxl.getRootAgreement();
        int maintenanceLevel = nxl.getMaintenanceLevel();
        String ownerTenant = StringUtils.substringAfter(owner, "@");
        String rms = lookupTenant(ownerTenant);
        String path = rms + "/rs/token";
        JsonRequest req = new JsonRequest();
        req.addParameter("userId", String.valueOf(user.getUserId()));
        req.addParameter("ticket", user.getTicket());
        req.addParameter("tenant", config.getTenant());
        req.addParameter("owner", owner);
        // The root agreement is sent as a base-16 string, the same form requestNewTokens uses; 255
        // becomes ff.
        req.addParameter("agreement", agreement.toString(16));
        req.addParameter("ml", String.valueOf(maintenanceLevel));
        req.addParameter("duid", duid);
        log.log("POST " + path, false);
        log.log(req);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "POST", prop, req.toJson(), false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        if (resp.hasError()) {
            Logger.error("Failed to retrieve token: " + resp.getMessage());
            // Throwing here stops decrypt and share before they use a token.
            throw new NxlException(resp.getMessage());
        }
        // The token arrives as a hex string, and callers turn it into bytes with Hex.toByteArray.
        return resp.getResultAsString("token");
    }

    public JsonResponse share(NxlFile nxlFile, JsonSharing sharedDocument)
            throws GeneralSecurityException, IOException, NxlException {
        String rms = lookupTenant(config.getTenant());
        String path = rms + "/rs/share";
        byte[] token = Hex.toByteArray(getToken(nxlFile));
        byte[] iv = nxlFile.getIv();
        Section policy = nxlFile.getSection(".FilePolicy");
        Section tags = nxlFile.getSection(".FileTag");
        // The file's own token, together with its iv, decodes the policy and tag sections.
        String policyData = StringUtils.toStringQuietly(policy.getDecodedData(token, iv));
        String metadata = StringUtils.toStringQuietly(tags.getDecodedData(token, iv));
        FilePolicy filePolicy = GsonUtils.GSON.fromJson(policyData, FilePolicy.class);
        sharedDocument.setDuid(nxlFile.getDuid());
        // The membership id sent is the file owner, not the signed-in user's membership.
        // Permissions are the policy's effective rights packed by Rights.toInt.
        sharedDocument.setMembershipId(nxlFile.getOwner());
        sharedDocument.setPermissions(Rights.toInt(filePolicy.getEffectiveRights()));
        sharedDocument.setMetadata(metadata);
        JsonRequest req = new JsonRequest();
        req.addParameter("userId", String.valueOf(user.getUserId()));
        req.addParameter("ticket", user.getTicket());
        req.addParameter("deviceId", config.getDeviceId());
        req.addParameter("deviceType", String.valueOf(config.getDeviceType()));
        String content = GsonUtils.GSON.toJson(sharedDocument);
        // The checksum is an HMAC keyed with the file token over the exact JSON string sent as
        // sharedDocument, so both must come from the same content value.
        byte[] hmac = AuthUtils.hmac(StringUtils.toBytesQuietly(content), token, (byte[]) null);
        req.addParameter("sharedDocument", content);
        req.addParameter("checksum", Hex.toHexString(hmac));
        log.log("POST " + path, false);
        log.log(req);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "POST", prop, req.toJson(), false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        // Returned without an error check; callers inspect hasError.
        return resp;
    }

    public void encrypt(File src, File dest, Rights[] rights, String tags)
            throws IOException, NxlException, GeneralSecurityException {
        encrypt(getDefaultMembership(), src, dest, rights, tags);
    }

    public void encrypt(JsonMembership membership, File src, File dest, Rights[] rights, String tags)
            throws IOException, NxlException, GeneralSecurityException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            // dest is created before encryption starts and is not removed on failure, so a failed
            // run can leave a partial file.
            fos = new FileOutputStream(dest);
            String fileInfo = GsonUtils.GSON.toJson(new FileInfo(src));
            // The policy owner is the membership id, and 0 and "Ad-hoc" are passed through as they
            // are; the stream overload below builds the same defaults.
            FilePolicy filePolicy = new FilePolicy(membership.getId(), 0, "Ad-hoc",
                    rights);
            String policy = GsonUtils.GSON.toJson(filePolicy);
            // src.length() is read before any bytes are consumed and is passed as the content
            // length.
            encrypt(membership, fis, src.length(), fos, fileInfo, policy, tags);
        } finally {
            IoHelper.closeQuietly(fis);
            IoHelper.closeQuietly(fos);
        }
    }

    public void encrypt(JsonMembership membership, InputStream is, long len, OutputStream os,
                        String fileInfo, Rights[] rights, String tags)
            throws IOException, NxlException, GeneralSecurityException {
        FilePolicy filePolicy = new FilePolicy(membership.getId(), 0, "Ad-hoc",
                rights);
        String policy = GsonUtils.GSON.toJson(filePolicy);
        encrypt(membership, is, len, os, fileInfo, policy, tags);
    }

    public void encrypt(JsonMembership membership, InputStream is, long len, OutputStream os,
                        String fileInfo, String policy, String tags)
            throws IOException, NxlException, GeneralSecurityException {
        NxlFile nxl = null;
        try {
            String owner = membership.getId();
            // Taking the token first also guarantees the agreements read below. Tokens for a
            // membership are only added by requestNewTokens after it has stored that membership's
            // agreements, and reset clears both together.
            Token token = getEncryptionToken(membership);
            NxlFile.Builder builder = new NxlFile.Builder();
            builder.setOwner(owner);
            builder.setDuid(Hex.toByteArray(token.getDuid()));
            BigInteger[] agreements = getAgreements(owner);
            builder.setRootAgreement(agreements[0]);
            // The second agreement exists only when the member's certificate chain had three
            // entries.
            if (agreements[1] != null) {
                builder.setIcaAgreement(agreements[1]);
            }

            builder.setFileInfo(fileInfo);
            builder.setFilePolicy(policy);
            builder.setFileTags(tags);
            builder.setContent(is, len);
            // The same token bytes go to the build, the header and the content. The three writes
            // must run in this order so os holds the header, then the sections, then the content.
            byte[] tokenBuf = Hex.toByteArray(token.getToken());
            nxl = builder.build(tokenBuf, token.getMaintenanceLevel());
            nxl.writeHeader(os, tokenBuf);
            nxl.writeSectionData(os);
            nxl.writeContent(os, tokenBuf);
        } finally {
            // Only the NxlFile is closed here; is and os stay open and belong to the caller.
            IoHelper.closeQuietly(nxl);
        }
    }

    public void decrypt(File src, File dest) throws GeneralSecurityException, IOException, NxlException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            // dest is created before parsing, so an unreadable or rejected source still leaves an
            // empty or partial dest file.
            fos = new FileOutputStream(dest);
            decrypt(fis, fos);
        } finally {
            IoHelper.closeQuietly(fis);
            IoHelper.closeQuietly(fos);
        }
    }

    public void decrypt(InputStream is, OutputStream os) throws GeneralSecurityException, IOException, NxlException {
        // Parsing reads from is; afterwards the NxlFile is closed but the streams passed in are
        // not.
        NxlFile nxl = NxlFile.parse(is);
        try {
            decrypt(nxl, os);
        } finally {
            IoHelper.closeQuietly(nxl);
        }
    }

    public void decrypt(NxlFile nxl, OutputStream os) throws GeneralSecurityException, IOException, NxlException {
        // Each decryption fetches a new token from the owner's tenant; these tokens are not
        // cached.
        byte[] token = Hex.toByteArray(getToken(nxl));
        // Integrity is checked with the token before any content is written, so a file that fails
        // validation produces no output.
        if (!nxl.isValid(token)) {
            throw new NxlException("Nxl is tempered.");
        }
        IoHelper.transferData(nxl.getContent(token), os);
    }

    /**
     * register, the login calls, logout and reset all change the user through this method;
     * subclasses can override it to react.
     */
    protected void setUser(JsonUser user) {
        this.user = user;
    }

    protected void requestMemberCertificate(JsonMembership membership)
            throws GeneralSecurityException, IOException {
        String membershipId = membership.getId();
        // Runs only when the key store has no key under this membership id, so a certificate is
        // requested at most once per membership for the life of this key store.
        if (km.getKey(membershipId) == null) {
            String memberTenant = StringUtils.substringAfter(membershipId, "@");
            String rms = lookupTenant(memberTenant);
            // A new Diffie-Hellman key pair is made. Only the public half goes to the server,
            // Base64-encoded; the private half is stored with the returned chain.
            KeyPair keypair = KeyManager.generateDHKeyPair();
            PrivateKey privKey = keypair.getPrivate();
            PublicKey pubKey = keypair.getPublic();
            String path = rms + "/rs/membership";
            JsonRequest req = new JsonRequest();
            req.addParameter("userId", String.valueOf(user.getUserId()));
            req.addParameter("ticket", user.getTicket());
            req.addParameter("membership", membershipId);
            req.addParameter("publicKey", Base64Codec.encode(pubKey.getEncoded()));
            log.log("PUT " + path, false);
            log.log(req, false);
            Properties prop = new Properties();
            prop.setProperty("client_id", config.getClientId());
            String ret = RestClient.sendRequest(path, "PUT", prop, req.toJson(), false);
            JsonResponse resp = JsonResponse.fromJson(ret);
            log.log(resp, true);
            if (resp.hasError()) {
                throw new IOException("Failed request member certificate:" + resp.getMessage());
            }
            String certs = resp.getResultAsString("certficates");
            Certificate[] chain = KeyUtils.readCertificateChain(certs);
            // Stored under the membership id, the same key that requestNewTokens reads the private
            // key and chain with.
            km.setKeyEntry(membershipId, privKey, chain);
            km.save();
        }
    }

    public void requestNewTokens(JsonMembership membership, int count)
            throws GeneralSecurityException, IOException {
        // Makes sure a key and certificate chain exist for the membership before they are read
        // below.
        requestMemberCertificate(membership);
        String membershipId = membership.getId();
        BigInteger[] agreements = agreementsMap.get(membershipId);
        // Agreements are computed once per membership and then reused until reset clears them.
        if (agreements == null) {
            PrivateKey privKey = (PrivateKey) km.getKey(membershipId);
            Certificate[] chain = km.getCertificateChain(membershipId);
            // The last certificate counts as the root. Its public key is read again as a DH key
            // and combined with the member private key. With a three-entry chain, index 2 gives
            // agreements[0] and index 1 gives agreements[1]; with two entries, agreements[1] stays
            // null.
            Certificate root = chain[chain.length - 1];
            PublicKey rootPubKey = KeyUtils.readPublicKey(root.getPublicKey().getEncoded(), "DH");
            agreements = new BigInteger[2];
            DHPublicKey agreementKey = (DHPublicKey) KeyManager.createPartialAgreement(privKey, rootPubKey);
            agreements[0] = agreementKey.getY();
            if (chain.length == 3) {
                Certificate tenant = chain[chain.length - 2];
                DHPublicKey icaPubKey = (DHPublicKey) KeyUtils
                        .readPublicKey(tenant.getPublicKey().getEncoded(), "DH");
                agreementKey = (DHPublicKey) KeyManager.createPartialAgreement(privKey, icaPubKey);
                agreements[1] = agreementKey.getY();
            }
            agreementsMap.put(membershipId, agreements);
        }
        String memberTenant = StringUtils.substringAfter(membershipId, "@");
        String rms = lookupTenant(memberTenant);
        String path = rms + "/rs/token";
        JsonRequest req = new JsonRequest();
        req.addParameter("userId", String.valueOf(user.getUserId()));
        req.addParameter("ticket", user.getTicket());
        req.addParameter("membership", membershipId);
        // Only the root agreement is sent, in base 16.
        req.addParameter("agreement", agreements[0].toString(16));
        req.addParameter("count", count);
        log.log("PUT " + path, false);
        log.log(req);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "PUT", prop, req.toJson(), false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        if (resp.hasError()) {
            throw new IOException("Failed request new tokens:" + resp.getMessage());
        }
        // One maintenance level applies to the whole batch. A non-numeric value throws
        // NumberFormatException before any token is added.
        int ml = Integer.parseInt(resp.getResultAsString("ml"));
        Map<String, JsonWraper> map = resp.getResultAsMap("tokens");
        // Each map entry becomes a Token that carries that level, the entry key and the entry's
        // string value. Entries are appended, so a refill adds to any tokens still cached.
        List<Token> cached = tokens.computeIfAbsent(membershipId, id -> new ArrayList<Token>());
        for (Map.Entry<String, JsonWraper> entry : map.entrySet()) {
            cached.add(new Token(ml, entry.getKey(), entry.getValue().stringValue()));
        }
    }

    protected String lookupTenant(String tenantName) throws IOException {
        // A cached address is used only if non-empty, so an empty stored value triggers a new
        // router query.
        String rms = RMS_CACHE.get(tenantName);
        if (!StringUtils.isEmpty(rms)) {
            return rms;
        }
        // The tenant name is appended to the router path without URL encoding.
        String path = config.getRouter() + "/rs/q/tenant/" + tenantName;
        log.log("GET " + path, false);
        Properties prop = new Properties();
        prop.setProperty("client_id", config.getClientId());
        String ret = RestClient.sendRequest(path, "GET", prop, null, false);
        JsonResponse resp = JsonResponse.fromJson(ret);
        log.log(resp, true);
        if (resp.hasError()) {
            throw new IOException("Failed query tenant server:" + resp.getMessage());
        }
        rms = resp.getResultAsString("server");
        // If getResultAsString returns null, put throws NullPointerException because
        // ConcurrentHashMap rejects null values. Two threads that miss the cache for one tenant
        // both query the router, and the later put wins.
        RMS_CACHE.put(tenantName, rms);
        return rms;
    }

    /**
     * Receives request and response traces. Calls here mostly pass true for parsed responses and
     * false for request lines, and use the one-argument form for request bodies.
     */
    public interface Log {
        public void log(Object msg);

        public void log(Object msg, boolean debug);
    }
}
