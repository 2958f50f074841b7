/*
 * A DataOutputStream that collects writes in memory. Only on close does it copy them into a
 * caller-supplied record buffer at a given offset and store the whole buffer as one record of a
 * named record store. Nothing reaches the store before close, and the store is opened without
 * create, so it must already exist.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStreams
        extends DataOutputStream {
    public String storeName;
    public ByteArrayOutputStream buffer;
    public int recordId;
    public byte[] recordData;
    public int offset;


    public static DataOutputStream open(int recordId, byte[] recordData,
                                        int offset, final String storeName) {
        return new RecordStreams(new ByteArrayOutputStream(), recordId, recordData, offset,
                storeName
        );
    }

    private RecordStreams(ByteArrayOutputStream buffer, int recordId,
                          byte[] recordData, int offset, String storeName) {
        super(buffer);
        this.buffer = buffer;
        this.recordId = recordId;
        // The caller's array itself is kept, so close changes the caller's buffer in place.
        this.recordData = recordData;
        this.offset = offset;
        this.storeName = storeName;
    }

    public void close()
            throws IOException {
        RecordStore rs = null;

        try {
            buffer.flush();
            byte[] bytes = buffer.toByteArray();
            // Bytes outside the written span keep their previous contents, so one stream can
            // update part of a record. Writing more than recordData.length - offset bytes makes
            // arraycopy throw.
            System.arraycopy(bytes, 0, recordData, offset, bytes.length);
            // write into record store
            rs = RecordStore.openRecordStore(storeName, false);
            // setRecord needs a record with recordId to exist already.
            rs.setRecord(recordId, recordData, 0, recordData.length);
        } catch (RecordStoreFullException e) {
            // A full store gets its own message; other store errors pass their message on as an
            // IOException.
            throw new IOException("储存空间已满");
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                    // ignore close exception
                    System.out.println("阿~~");
                }
            }
        }
    }
}
