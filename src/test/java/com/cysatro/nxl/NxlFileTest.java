/*
 * Builds an NXL file in memory from fixed header fields and content, writing the header, the
 * section data and the encrypted content in that order. The tests then parse it back from a file
 * or a byte stream. They check that the content and a section decode with the same token, and that
 * the header getters still answer after close. They also check that a wrong token or a flipped
 * byte makes isValid false.
 */
package com.cysatro.nxl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmenia.common.io.IoHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NxlFileTest {

    /**
     * Every byte of TOKEN is set to 7 by the static block below, and the same array both builds
     * the file and reads it.
     */
    private static final byte[] TOKEN = new byte[32];
    private static final byte[] CONTENT = "some secret content, longer than one block".getBytes(StandardCharsets.UTF_8);

    static {
        Arrays.fill(TOKEN, (byte) 7);
    }

    private static byte[] build(byte[] token) throws Exception {
        NxlFile.Builder builder = new NxlFile.Builder();
        builder.setOwner("alice@tenant.example");
        builder.setDuid(new byte[] { 1, 2, (byte) 0xAB });
        builder.setRootAgreement(new BigInteger("123456789abcdef", 16));
        builder.setFileInfo("{\"fileName\":\"a.txt\"}");
        builder.setFilePolicy("{\"rights\":[\"VIEW\"]}");
        builder.setFileTags("{}");
        builder.setContent(new ByteArrayInputStream(CONTENT), CONTENT.length);
        // The second argument is the maintenance level that getMaintenanceLevel later reports back
        // as 3.
        NxlFile nxl = builder.build(token, 3);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The three writes follow the order header, section data, content, which is the layout
        // that parse reads back in the tests below.
        nxl.writeHeader(os, token);
        nxl.writeSectionData(os);
        nxl.writeContent(os, token);
        nxl.close();
        return os.toByteArray();
    }

    @Test
    void builtFileParsesBack(@TempDir Path dir) throws Exception {
        File file = Files.write(dir.resolve("a.txt.nxl"), build(TOKEN)).toFile();
        NxlFile nxl = NxlFile.parse(file);
        try {
            assertTrue(nxl.isValid(TOKEN));
            assertArrayEquals(CONTENT, IoHelper.readFully(nxl.getContent(TOKEN)));
            assertEquals("{\"rights\":[\"VIEW\"]}", new String(nxl.getSection(".FilePolicy").getDecodedData(TOKEN, nxl.getIv()), StandardCharsets.UTF_8));
            assertNull(nxl.getSection(".Missing"));
        } finally {
            nxl.close();
        }
        // the header stays readable after close
        assertEquals("alice@tenant.example", nxl.getOwner());
        // The duid bytes 1, 2 and 0xAB come back as upper case hex, two digits per byte.
        assertEquals("0102AB", nxl.getDuid());
        assertEquals(new BigInteger("123456789abcdef", 16), nxl.getRootAgreement());
        assertEquals(3, nxl.getMaintenanceLevel());
    }

    @Test
    void changedByteOrWrongTokenIsNotValid() throws Exception {
        byte[] data = build(TOKEN);
        byte[] wrong = TOKEN.clone();
        wrong[0] ^= 1;
        assertFalse(NxlFile.parse(new ByteArrayInputStream(data)).isValid(wrong));
        // The flipped bytes sit 40 bytes before the end, at the very last byte, and at offset 12,
        // so both the tail and the start of the file are checked.
        for (int index : new int[] { data.length - 40, data.length - 1, 12 }) {
            byte[] changed = data.clone();
            changed[index] ^= 1;
            assertFalse(NxlFile.parse(new ByteArrayInputStream(changed)).isValid(TOKEN), "byte " + index);
        }
    }

    @Test
    void rightsAreOneBitEach() {
        // The three rights together must set three separate bits: 1 + 2 + 8 = 11, which is 0b1011.
        assertEquals(0b1011, Rights.toInt(new Rights[] { Rights.VIEW, Rights.DOWNLOAD, Rights.SHARE }));
    }
}
