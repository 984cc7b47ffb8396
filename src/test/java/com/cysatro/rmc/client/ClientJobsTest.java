/*
 * Drives client jobs against the StubServer shared through StandIn, using Simulator instances that
 * each get their own data folder. The tests cover register, login, logout and ticket login, and
 * heartbeat and update checks, including a heartbeat refused for a changed ticket. They also cover
 * encryption, decryption and a flipped byte, and token caching across a reset. The rest cover
 * sharing to a second user, file conversion, and the LoadTest command's counts, read from captured
 * standard output.
 */
package com.cysatro.rmc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysatro.common.shared.HeartbeatItem;
import com.cysatro.common.shared.JsonMembership;
import com.cysatro.common.shared.JsonResponse;
import com.cysatro.common.shared.JsonSharing;
import com.cysatro.common.shared.JsonUser;
import com.cysatro.common.util.GsonUtils;
import com.cysatro.nxl.NxlException;
import com.cysatro.nxl.NxlFile;
import com.cysatro.nxl.Rights;
import com.cysatro.rmc.StandIn;
import com.cysatro.rmc.UserPrefs;
import com.cysatro.rmc.ui.simulator.Simulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientJobsTest {

    private static final Rights[] RIGHTS = { Rights.VIEW, Rights.SHARE };

    private static Simulator registered(String name) throws Exception {
        Simulator sim = StandIn.simulator(name);
        ClientConfig config = sim.getConfig();
        // register answers with a status number, and 200 is expected for a first registration.
        assertEquals(200, sim.register(config.getEmail(), config.getPassword(), name));
        return sim;
    }

    private static File file(Simulator sim, String name, byte[] data) throws IOException {
        sim.getDataDir().mkdirs();
        return Files.write(new File(sim.getDataDir(), name).toPath(), data).toFile();
    }

    @Test
    void registerLoginAndTicket() throws Exception {
        Simulator sim = registered("alice");
        ClientConfig config = sim.getConfig();
        JsonUser user = sim.getLoginUser();
        assertTrue(new File(sim.getDataDir(), "user.json").exists());
        // a restart stays logged in
        assertTrue(new Simulator(config, StandIn.QUIET).hasLogin());

        sim.logout();
        assertFalse(sim.hasLogin());
        // After logout, registering the same email again gives 304 instead of 200, whatever
        // password is passed.
        assertEquals(304, sim.register(config.getEmail(), "other", "alice"));
        assertFalse(sim.login(config.getEmail(), "wrong"));
        assertTrue(sim.login(config.getEmail(), config.getPassword()));

        Client client = new Client(config, StandIn.QUIET);
        // A ticket of "0000" is refused; only the ticket of the current login is accepted.
        assertFalse(client.loginWithTicket(user.getUserId(), "0000"));
        assertTrue(client.loginWithTicket(sim.getLoginUser().getUserId(), sim.getLoginUser().getTicket()));
    }

    @Test
    void heartbeatAndCheckUpdate() throws Exception {
        Simulator sim = registered("beat");
        JsonResponse beat = sim.heartbeat(List.of(new HeartbeatItem("policyBundle", ""), new HeartbeatItem("clientConfig", "")));
        assertFalse(beat.hasError(), beat.getMessage());
        // The policyBundle result must hold exactly two entries.
        assertEquals(2, beat.getResultAsMap("policyBundle").size());
        // The same call gets "true" for 9.1.0 and "false" for 10.0; both are checked so that a
        // change in either direction shows.
        JsonResponse update = sim.checkupdate("x64", 200, "9.1.0");
        assertEquals("true", update.getResultAsString("newVersion"));
        assertEquals("false", sim.checkupdate("x64", 200, "10.0").getResultAsString("newVersion"));

        // a refused heartbeat is logged as one
        File userJson = new File(sim.getDataDir(), "user.json");
        // The ticket in user.json is replaced, and a fresh Simulator is built and initialised from
        // it, so the server refuses this client while the original simulator stays logged in.
        Files.writeString(userJson.toPath(), Files.readString(userJson.toPath()).replace(sim.getLoginUser().getTicket(), "0000"));
        Simulator stale = new Simulator(sim.getConfig(), StandIn.QUIET);
        stale.init();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The failure text is printed rather than returned, so System.out is captured around the
        // one call and restored in finally.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            assertTrue(stale.heartbeat(List.of(new HeartbeatItem("policyBundle", ""))).hasError());
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString("UTF-8").contains("Heartbeat failed: Invalid user or ticket."), buf.toString("UTF-8"));
    }

    @Test
    void encryptDecryptAndTamper() throws Exception {
        Simulator sim = registered("crypt");
        // The seeded Random gives the same 5000 bytes on every run.
        byte[] data = new byte[5000];
        new java.util.Random(1).nextBytes(data);
        File src = file(sim, "doc.bin", data);
        File nxl = new File(src.getPath() + ".nxl");
        sim.encrypt(src, nxl, RIGHTS, "{}");
        File dec = new File(sim.getDataDir(), "doc.dec");
        sim.decrypt(nxl, dec);
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

        byte[] changed = Files.readAllBytes(nxl.toPath());
        // Flipping one bit 100 bytes before the end of the .nxl file must make decrypt throw
        // NxlException with the message checked below.
        changed[changed.length - 100] ^= 1;
        Files.write(nxl.toPath(), changed);
        NxlException e = assertThrows(NxlException.class, () -> sim.decrypt(nxl, dec));
        assertEquals("Nxl is tempered.", e.getMessage());
    }

    @Test
    void cachedTokensKeepToTheirMembershipAndGoOnReset() throws Exception {
        Simulator sim = registered("tokens");
        ClientConfig config = sim.getConfig();
        config.setCacheSize(2);
        File src = file(sim, "doc.txt", "text".getBytes("UTF-8"));
        File nxl = new File(src.getPath() + ".nxl");
        sim.encrypt(src, nxl, RIGHTS, "{}");
        // the token left in the cache is not handed out for another membership
        JsonMembership other = GsonUtils.GSON.fromJson("{\"id\":\"other@vendor.example\"}", JsonMembership.class);
        // A membership built from an id alone must make getEncryptionToken throw IOException
        // rather than return the cached token.
        assertThrows(IOException.class, () -> sim.getEncryptionToken(other));

        // Reset keys drops the cached tokens along with the agreements
        sim.reset();
        // The router is set again after reset and before login, so the login goes to the same test
        // server.
        config.setRouter(StandIn.router());
        assertTrue(sim.login(config.getEmail(), config.getPassword()));
        src = file(sim, "doc.txt", "text".getBytes("UTF-8"));
        sim.encrypt(src, nxl, RIGHTS, "{}");
        File dec = new File(sim.getDataDir(), "doc.dec");
        sim.decrypt(nxl, dec);
        assertEquals("text", Files.readString(dec.toPath()));
    }

    @Test
    void sharedFileOpensForTheRecipientOnly() throws Exception {
        Simulator owner = registered("owner");
        Simulator other = registered("other");
        File src = file(owner, "doc.txt", "shared text".getBytes("UTF-8"));
        File nxl = new File(src.getPath() + ".nxl");
        owner.encrypt(src, nxl, RIGHTS, "{}");
        File dec = new File(other.getDataDir(), "doc.dec");
        // Before sharing, the second user has no access, so decrypt throws NxlException.
        assertThrows(NxlException.class, () -> other.decrypt(nxl, dec));

        JsonSharing.JsonRecipient recipient = new JsonSharing.JsonRecipient();
        recipient.setEmail(other.getConfig().getEmail());
        JsonSharing sharing = new JsonSharing();
        sharing.setFileName(nxl.getName());
        sharing.setRecipients(List.of(recipient));
        // share takes the parsed file, which is closed in finally whether or not the share
        // succeeds.
        NxlFile parsed = NxlFile.parse(nxl);
        try {
            assertFalse(owner.share(parsed, sharing).hasError());
        } finally {
            parsed.close();
        }
        other.decrypt(nxl, dec);
        assertEquals("shared text", Files.readString(dec.toPath()));
    }

    @Test
    void convertWritesConvertedFile() throws Exception {
        Simulator sim = registered("convert");
        File src = file(sim, "a.docx", "content".getBytes("UTF-8"));
        sim.convertFile(src);
        // convertFile writes its result beside the source with ".converted" appended, here with
        // the same bytes.
        assertEquals("content", Files.readString(new File(src.getPath() + ".converted").toPath()));
    }

    @Test
    void loadTestCountsEveryRequest() throws Exception {
        // File > Settings names the stand-in, which LoadTest's own router option overrides
        UserPrefs.getInstance().put("router", StandIn.router());
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        long begin = System.nanoTime();
        try {
            // stopped by its duration, also in the delay, keeping the counts made so far
            com.cysatro.rmc.Main.main(new String[] { "--cmd", "LoadTest", "-cc", "1", "-m", "40", "--delay", "500", "--duration", "1", "--clean", "--router", StandIn.router() });
            // Two clients making three requests each must give "Success: 6" in the output.
            com.cysatro.rmc.Main.main(new String[] { "--cmd", "LoadTest", "-cc", "2", "-m", "3", "--clean", "--router", StandIn.router() });
            // cached clients whose tickets the server no longer takes: each refused request counts as failed
            for (String id : new String[] { "lt_0001", "lt_0002" }) {
                Path user = Path.of(System.getProperty("user.home"), ".rmc/loadtest", id, "user.json");
                // Each cached client's ticket in user.json is replaced with 0000 and the rest is
                // kept; the run below has no --clean and reuses these clients, so all 6 requests
                // fail.
                Files.writeString(user, Files.readString(user).replaceFirst("\"ticket\":\"\\w+\"", "\"ticket\":\"0000\""));
            }
            com.cysatro.rmc.Main.main(new String[] { "--cmd", "LoadTest", "-cc", "2", "-m", "3", "--router", StandIn.router() });
            // without --router the clients use its default, not the stand-in of File > Settings
            com.cysatro.rmc.Main.main(new String[] { "--cmd", "LoadTest", "-cc", "2", "-m", "3", "--clean", "-t", "other.example" });
        } finally {
            System.setOut(out);
        }
        String text = buf.toString("UTF-8");
        // All four runs must end within 15 seconds, which holds the first run to its 1 second
        // duration despite its 500 ms delay and 40 requests.
        assertTrue(System.nanoTime() - begin < 15_000_000_000L, text);
        // The first run may finish anywhere from 1 to 5 requests before its duration ends, so only
        // that range is matched, with no failures.
        assertTrue(text.matches("(?s).*Success: [1-5], Failed request: 0.*"), text);
        assertTrue(text.contains("Success: 6, Failed request: 0"), text);
        assertTrue(text.contains("Success: 0, Failed request: 6"), text);
        assertTrue(text.contains("Clients initialized: 0"), text);
    }
}
