/*
 * Reads and writes the encrypted .nxl container. Parsing goes through readHeader, which captures
 * the exact header bytes for the checksum. A stream parse then keeps the encrypted content in
 * memory, while a file parse records its offset and length in the still-open file; isValid and
 * getContent both start from openContent. Builder.build encrypts the sections at once but leaves
 * the plain content unread. The caller must then call writeHeader, writeSectionData and
 * writeContent on one stream in that order, the layout the parser expects, and the token keys
 * every cipher and both HMACs.
 */
package com.cysatro.nxl;

import com.jalmenia.common.codec.Hex;
import com.jalmenia.common.io.ContentLengthInputStream;
import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.io.TeeInputStream;
import com.jalmenia.common.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted file format. A file is laid out as:
 * <ol>
 * <li>header: the magic "NXLFMT01", owner (modified UTF-8), duid, root agreement and ica
 * agreement (each a 2-byte length and the bytes; an absent ica agreement has length 0),
 * maintenance level (4 bytes), iv (16 bytes), then the section table: a 2-byte count and, for
 * each section, its name (modified UTF-8) and data length (4 bytes); numbers are big-endian;</li>
 * <li>header checksum: HMAC-SHA256 keyed by the token over the header and the section data;</li>
 * <li>section data, one block after another, each encrypted with AES/CBC/PKCS5Padding under the
 * token and iv;</li>
 * <li>content, encrypted the same way;</li>
 * <li>content checksum: HMAC-SHA256 keyed by the token over the encrypted content.</li>
 * </ol>
 * The token is 32 bytes, an AES-256 key. A file parsed from a {@link File} stays open, for
 * {@link #getContent(byte[])}, until {@link #close()}; its header stays readable after that.
 */
public class NxlFile implements Closeable {

    /**
     * Eight bytes, compared byte for byte before anything else is read.
     */
    private static final byte[] MAGIC = { 'N', 'X', 'L', 'F', 'M', 'T', '0', '1' };
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String MAC = "HmacSHA256";
    /**
     * AES block size; the same iv serves every section and the content.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Length of an HMAC-SHA256 output, used for both the header and content checksums.
     */
    private static final int CHECKSUM_LENGTH = 32;

    private String owner;
    private byte[] duid;
    private BigInteger rootAgreement;
    private BigInteger icaAgreement;
    private int maintenanceLevel;
    private byte[] iv;
    private Map<String, Section> sections = new LinkedHashMap<String, Section>();
    /**
     * The exact header bytes as read or last written; the header checksum covers these bytes, not
     * a rebuild of the fields.
     */
    private byte[] header;
    private byte[] headerChecksum;
    private byte[] contentChecksum;

    /* content of a built file: plain text to encrypt */
    private InputStream plainContent;
    /**
     * Number of bytes of plainContent to encrypt; set only by build, and the stream is not read
     * before writeContent.
     */
    private long plainLength;

    /* content of a parsed file: in memory, or in the open file */
    private byte[] content;
    /**
     * Open only after a file parse, and owned by this object until close().
     */
    private RandomAccessFile file;
    private long contentOffset;
    /**
     * Count of encrypted content bytes between the section data and the trailing content checksum.
     */
    private long contentLength;

    private NxlFile() {
    }

    public static NxlFile parse(File src) throws IOException, NxlException {
        RandomAccessFile raf = new RandomAccessFile(src, "r");
        try {
            NxlFile nxl = new NxlFile();
            InputStream is = new BufferedInputStream(Channels.newInputStream(raf.getChannel()));
            nxl.readHeader(is);
            // The buffered stream may have read past the sections, so the content offset is summed
            // from the header, header checksum and section lengths instead of taken from the
            // stream. For a 100-byte header and sections of 48 and 32 bytes, offset is 100 + 32 +
            // 80 = 212.
            long offset = nxl.header.length + CHECKSUM_LENGTH;
            for (Section section : nxl.sections.values()) {
                offset += section.getData().length;
            }
            nxl.contentOffset = offset;
            // A 1000-byte file with that offset gives 1000 - 212 - 32 = 756 content bytes; a
            // negative result means the file ends before a full content checksum.
            nxl.contentLength = raf.length() - offset - CHECKSUM_LENGTH;
            if (nxl.contentLength < 0) {
                throw new NxlException("Truncated .nxl file.");
            }
            // The content checksum is the file's last 32 bytes.
            raf.seek(raf.length() - CHECKSUM_LENGTH);
            nxl.contentChecksum = new byte[CHECKSUM_LENGTH];
            raf.readFully(nxl.contentChecksum);
            // The file passes to the result and the local is cleared, so the finally block closes
            // it only when parsing failed.
            nxl.file = raf;
            raf = null;
            return nxl;
        } finally {
            IoHelper.closeQuietly(raf);
        }
    }

    /**
     * Reads a whole .nxl file from the stream, keeping its encrypted content in memory.
     */
    public static NxlFile parse(InputStream is) throws IOException, NxlException {
        NxlFile nxl = new NxlFile();
        nxl.readHeader(is);
        // Everything after the sections is content plus checksum; exactly 32 bytes leaves an empty
        // content.
        byte[] rest = IoHelper.readFully(is);
        if (rest == null || rest.length < CHECKSUM_LENGTH) {
            throw new NxlException("Truncated .nxl file.");
        }
        nxl.content = Arrays.copyOf(rest, rest.length - CHECKSUM_LENGTH);
        nxl.contentChecksum = Arrays.copyOfRange(rest, rest.length - CHECKSUM_LENGTH, rest.length);
        return nxl;
    }

    private void readHeader(InputStream is) throws IOException, NxlException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The tee copies every byte the DataInputStream reads into raw, giving the header exactly
        // as stored for the checksum check.
        DataInputStream dis = new DataInputStream(new TeeInputStream(is, raw));
        byte[] magic = new byte[MAGIC.length];
        dis.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new NxlException("Not a .nxl file.");
        }
        owner = dis.readUTF();
        duid = readBytes(dis);
        // Unlike the ica agreement, the root agreement has no absent form: BigInteger rejects zero
        // bytes with NumberFormatException.
        rootAgreement = new BigInteger(readBytes(dis));
        byte[] ica = readBytes(dis);
        // Length 0 marks an absent ica agreement, kept as null so writeHeader writes length 0
        // again.
        icaAgreement = ica.length == 0 ? null : new BigInteger(ica);
        maintenanceLevel = dis.readInt();
        iv = new byte[IV_LENGTH];
        dis.readFully(iv);
        // Unsigned, so 0 to 65535 sections.
        int count = dis.readUnsignedShort();
        String[] names = new String[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = dis.readUTF();
            lengths[i] = dis.readInt();
            // readInt is signed, so a length above 2^31 - 1 in the file reads as negative and is
            // rejected here, before any array is made.
            if (lengths[i] < 0) {
                throw new NxlException("Invalid section length.");
            }
        }
        // Taken before the checksum is read; the checksum and section data are read from is
        // directly, so neither passes through the tee into the header bytes.
        header = raw.toByteArray();
        headerChecksum = readFully(is, CHECKSUM_LENGTH);
        for (int i = 0; i < count; i++) {
            // Section data follows the checksum in table order; the LinkedHashMap keeps that order
            // for the checksum and for writing.
            sections.put(names[i], new Section(readFully(is, lengths[i])));
        }
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException {
        // The length is 2 bytes unsigned, so 0 to 65535 bytes.
        byte[] buf = new byte[dis.readUnsignedShort()];
        dis.readFully(buf);
        return buf;
    }

    private static byte[] readFully(InputStream is, int length) throws IOException {
        byte[] buf = new byte[length];
        // Fewer bytes than asked means the stream ended early.
        if (IoHelper.readFully(is, buf) < length) {
            throw new EOFException("Truncated .nxl file.");
        }
        return buf;
    }

    /**
     * Inverse of readBytes: the length as 2 bytes, then the bytes.
     */
    private static void writeBytes(DataOutputStream dos, byte[] buf) throws IOException {
        dos.writeShort(buf.length);
        dos.write(buf);
    }

    /**
     * Section also uses this to decrypt its data with the same cipher settings.
     */
    static Cipher newCipher(int mode, byte[] token, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(token, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static Mac newMac(byte[] token) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC);
        mac.init(new SecretKeySpec(token, MAC));
        return mac;
    }

    /**
     * Covers the header bytes, then each section's encrypted data in map order, which is their
     * order in the file; reordering sections changes the result.
     */
    private byte[] computeHeaderChecksum(byte[] token) throws GeneralSecurityException {
        Mac mac = newMac(token);
        mac.update(header);
        for (Section section : sections.values()) {
            mac.update(section.getData());
        }
        return mac.doFinal();
    }

    /**
     * In-memory content gives a fresh stream per call. File content repositions the file's one
     * channel and limits the stream to contentLength bytes, so the trailing checksum is never read
     * as content.
     */
    private InputStream openContent() throws IOException {
        if (content != null) {
            return new ByteArrayInputStream(content);
        }
        FileChannel channel = file.getChannel().position(contentOffset);
        return new ContentLengthInputStream(new BufferedInputStream(Channels.newInputStream(channel)),
                (int) contentLength);
    }

    public String getDuid() {
        // The raw duid bytes as hex text.
        return Hex.toHexString(duid);
    }

    public String getOwner() {
        return owner;
    }

    public BigInteger getRootAgreement() {
        return rootAgreement;
    }

    public int getMaintenanceLevel() {
        return maintenanceLevel;
    }

    public byte[] getIv() {
        // A copy, so callers can't change the iv that decrypts the file.
        return iv.clone();
    }

    public Section getSection(String name) {
        return sections.get(name);
    }

    /**
     * Checks both checksums with the token: false for a changed byte or for another token.
     */
    public boolean isValid(byte[] token) throws IOException, GeneralSecurityException {
        // MessageDigest.isEqual takes the same time wherever bytes differ. The header is checked
        // first, so a wrong token or changed header returns before the content is read.
        if (!MessageDigest.isEqual(computeHeaderChecksum(token), headerChecksum)) {
            return false;
        }
        Mac mac = newMac(token);
        InputStream is = openContent();
        byte[] buf = new byte[0x2000];
        int read;
        // The content MAC is over the encrypted bytes, read in 8 KiB chunks, matching what
        // writeContent fed to its MAC.
        while ((read = is.read(buf)) >= 0) {
            mac.update(buf, 0, read);
        }
        return MessageDigest.isEqual(mac.doFinal(), contentChecksum);
    }

    /**
     * The decrypted content.
     */
    public InputStream getContent(byte[] token) throws IOException, GeneralSecurityException {
        // Decrypts lazily as the caller reads; checksums are checked only by isValid, not here.
        return new CipherInputStream(openContent(), newCipher(Cipher.DECRYPT_MODE, token, iv));
    }

    /**
     * First of the three write calls. It replaces header with the bytes written so the checksum
     * covers exactly those, and the section lengths written are those of the encrypted data.
     */
    public void writeHeader(OutputStream os, byte[] token) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(raw);
        dos.write(MAGIC);
        dos.writeUTF(owner);
        writeBytes(dos, duid);
        writeBytes(dos, rootAgreement.toByteArray());
        writeBytes(dos, icaAgreement == null ? new byte[0] : icaAgreement.toByteArray());
        dos.writeInt(maintenanceLevel);
        dos.write(iv);
        dos.writeShort(sections.size());
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            dos.writeUTF(entry.getKey());
            dos.writeInt(entry.getValue().getData().length);
        }
        dos.flush();
        header = raw.toByteArray();
        os.write(header);
        os.write(computeHeaderChecksum(token));
    }

    /**
     * Writes the encrypted sections in table order, right after the header checksum.
     */
    public void writeSectionData(OutputStream os) throws IOException {
        for (Section section : sections.values()) {
            os.write(section.getData());
        }
    }

    /**
     * Encrypts the content given to the builder, then writes its checksum.
     */
    public void writeContent(OutputStream os, byte[] token) throws IOException, GeneralSecurityException {
        Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, token, iv);
        Mac mac = newMac(token);
        byte[] buf = new byte[0x2000];
        // Reads exactly plainLength bytes even if the stream has more; capping each read at the
        // buffer size keeps the int cast in range.
        long remaining = plainLength;
        while (remaining > 0) {
            int read = plainContent.read(buf, 0, (int) Math.min(buf.length, remaining));
            // A stream that ends before plainLength bytes stops the write with an EOFException,
            // after some output may already be in os.
            if (read < 0) {
                throw new EOFException("Content is shorter than its length.");
            }
            remaining -= read;
            // update returns null while less than a full 16-byte block is buffered.
            byte[] encrypted = cipher.update(buf, 0, read);
            if (encrypted != null) {
                mac.update(encrypted);
                os.write(encrypted);
            }
        }
        // doFinal adds PKCS5 padding: 20 plain bytes give 16 from update and 16 here, 32 in all; 0
        // plain bytes still give one 16-byte block.
        byte[] encrypted = cipher.doFinal();
        mac.update(encrypted);
        os.write(encrypted);
        // The content checksum covers only the ciphertext, as isValid recomputes it.
        os.write(mac.doFinal());
    }

    @Override
    public void close() {
        // Only the open file is released; header fields and in-memory content stay readable.
        IoHelper.closeQuietly(file);
        file = null;
    }

    /**
     * Collects header fields and section texts; nothing is encrypted until build.
     */
    public static class Builder {
        private String owner;
        private byte[] duid;
        private BigInteger rootAgreement;
        private BigInteger icaAgreement;
        private String fileInfo;
        private String filePolicy;
        private String fileTags;
        private InputStream content;
        private long length;

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public void setDuid(byte[] duid) {
            this.duid = duid;
        }

        public void setRootAgreement(BigInteger rootAgreement) {
            this.rootAgreement = rootAgreement;
        }

        public void setIcaAgreement(BigInteger icaAgreement) {
            this.icaAgreement = icaAgreement;
        }

        public void setFileInfo(String fileInfo) {
            this.fileInfo = fileInfo;
        }

        public void setFilePolicy(String filePolicy) {
            this.filePolicy = filePolicy;
        }

        public void setFileTags(String fileTags) {
            this.fileTags = fileTags;
        }

        /**
         * The content: the next len bytes of the stream, read when the file's content is written.
         */
        public void setContent(InputStream is, long len) {
            this.content = is;
            this.length = len;
        }

        /**
         * Makes the file with a new random iv, its sections encrypted with the token.
         */
        public NxlFile build(byte[] token, int maintenanceLevel) throws GeneralSecurityException {
            NxlFile nxl = new NxlFile();
            nxl.owner = owner;
            nxl.duid = duid;
            nxl.rootAgreement = rootAgreement;
            nxl.icaAgreement = icaAgreement;
            nxl.maintenanceLevel = maintenanceLevel;
            nxl.iv = new byte[IV_LENGTH];
            // A fresh random iv per build, set before the sections because their encryption uses
            // it; two builds from one builder give different files.
            new SecureRandom().nextBytes(nxl.iv);
            // Only non-null texts become sections, in this fixed order. Each is encrypted on its
            // own, so Section.getDecodedData can decrypt it alone with the token and iv.
            addSection(nxl, ".FileInfo", fileInfo, token);
            addSection(nxl, ".FilePolicy", filePolicy, token);
            addSection(nxl, ".FileTag", fileTags, token);
            // The stream is only stored; writeContent reads it.
            nxl.plainContent = content;
            nxl.plainLength = length;
            return nxl;
        }

        private static void addSection(NxlFile nxl, String name, String data, byte[] token)
                throws GeneralSecurityException {
            if (data != null) {
                byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE, token, nxl.iv)
                        .doFinal(StringUtils.toBytesQuietly(data));
                nxl.sections.put(name, new Section(encrypted));
            }
        }
    }
}
