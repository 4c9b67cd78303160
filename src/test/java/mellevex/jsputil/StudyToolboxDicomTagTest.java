// StudyToolbox.getDICOMTag: one element read from DICOM Part 10 files (explicit and implicit VR, sequences skipped).
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnvBase;

import org.junit.Test;

/**
 * Builds small DICOM Part 10 files byte by byte and checks which elements StudyToolbox.getDICOMTag
 * finds in them.
 */
public class StudyToolboxDicomTagTest
{
    /**
     * Writes a DICOM Part 10 file (explicit or implicit VR little endian): SOP instance UID, a
     * sequence of undefined length holding a study priority, the study priority when not null,
     * pixel data.
     */
    public static void writeDicom(File file, String sopInstanceUid, String priority, boolean explicitVR) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 128-byte zero preamble followed by the DICM prefix, as Part 10 requires.
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
        // File meta elements are always explicit VR; the transfer syntax UID chosen here tells a
        // reader how the rest of the file is encoded.
        element(out, true, 0x00020010, "UI", explicitVR ? "1.2.840.10008.1.2.1\0" : "1.2.840.10008.1.2\0");
        element(out, explicitVR, 0x00080018, "UI", sopInstanceUid.length() % 2 == 0 ? sopInstanceUid : sopInstanceUid + "\0");
        // The sequence and its item have undefined length and end with the item and sequence
        // delimiters, which carry length zero; the priority inside must not be found at top level.
        element(out, explicitVR, 0x00081140, "SQ", null);
        element(out, false, 0xFFFEE000, null, null);
        element(out, explicitVR, 0x0032000C, "CS", "NESTED");
        element(out, false, 0xFFFEE00D, null, "");
        element(out, false, 0xFFFEE0DD, null, "");
        if (priority != null)
            element(out, explicitVR, 0x0032000C, "CS", priority);
        // Pixel data comes last, after the top-level priority.
        element(out, explicitVR, 0x7FE00010, "OB", "\1\2\3\4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
    }

    // value null: undefined length
    private static void element(ByteArrayOutputStream out, boolean explicitVR, int tag, String vr, String value)
    {
        // A null value writes no bytes and the length 0xFFFFFFFF, which marks undefined length.
        byte[] v = value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
        long length = value == null ? 0xFFFFFFFFL : v.length;
        // Little endian, group first and then element: 0x00080018 gives the bytes 08 00 18 00.
        int[] bytes = { tag >>> 16, tag >>> 24, tag, tag >>> 8 };
        for (int b : bytes)
            out.write(b);
        if (explicitVR && vr != null)
        {
            out.write(vr.charAt(0));
            out.write(vr.charAt(1));
            // Explicit VR uses a two-byte length except for OB and SQ, which take two zero bytes
            // and a four-byte length; implicit VR and the delimiters always take four bytes.
            if (!"OB".equals(vr) && !"SQ".equals(vr))
            {
                out.write((int)length);
                out.write((int)length >>> 8);
                out.write(v, 0, v.length);
                return;
            }
            out.write(0);
            out.write(0);
        }
        for (int i = 0; i < 4; i++)
            out.write((int)(length >>> (8 * i)));
        out.write(v, 0, v.length);
    }

    @Test
    public void readsTopLevelElementsOfExplicitAndImplicitFiles() throws Exception
    {
        // Both files go into one directory under TMP, which is not removed, and they are rewritten
        // on each run.
        File dir = new File(IMEnvBase.getEnv("TMP"), "dicomtagtest");
        String explicit = dir + "/explicit.dcm";
        String implicit = dir + "/implicit.dcm";
        writeDicom(new File(explicit), "1.2.3.4", "HIGH", true);
        writeDicom(new File(implicit), "1.2.3.45", null, false);
        DicomTag priority = new DicomTag(0x0032, 0x000C);
        DicomTag uid = new DicomTag(0x0008, 0x0018);

        assertEquals("HIGH", StudyToolbox.getDICOMTag(explicit, priority));
        // The padding byte is stripped, since the 7-character UID comes back without it; meta
        // elements can be read as well.
        assertEquals("1.2.3.4", StudyToolbox.getDICOMTag(explicit, uid));
        assertEquals("1.2.840.10008.1.2.1", StudyToolbox.getDICOMTag(explicit, new DicomTag(0x0002, 0x0010)));
        assertEquals("1.2.3.45", StudyToolbox.getDICOMTag(implicit, uid));
        // only inside the sequence, not there at all, not a Part 10 file, no file
        assertNull(StudyToolbox.getDICOMTag(implicit, priority));
        assertNull(StudyToolbox.getDICOMTag(explicit, new DicomTag(0x0010, 0x0010)));
        Files.write(new File(dir, "text.txt").toPath(), "not dicom".getBytes(StandardCharsets.ISO_8859_1));
        assertNull(StudyToolbox.getDICOMTag(dir + "/text.txt", uid));
        assertNull(StudyToolbox.getDICOMTag(dir + "/missing.dcm", uid));
    }
}
