/*
 * Batches several prepared commands into one dispatch call and hands each command's slice of the
 * reply back to its object. putClass records each object's prebuilt input under a caller-chosen
 * unique ID. start joins the inputs behind a 2-byte batch function ID and a 2-byte count, sends
 * them with room for the summed expected outputs, and splits the reply in list order. pullClass
 * then passes a stored output to that object's parseMultipleCMDOutput. Calls must run putClass,
 * then start, then pullClass; clear resets everything for a new batch.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CtKMS2MultipleCMD extends CtKMS2Object {
    private static final String TAG = "CtKMS2MultipleCMD";
    private int block_size = 0;
    /**
     * Number of outputs parsed by the last start; pullClass searches only this many entries.
     */
    private int return_block_size = 0;
    private ArrayList<CMD_Info> cmd_list = new ArrayList<>();

    private class CMD_Info {
        int usersetId;
        int functionId;
        byte[] dispatchInput;
        int expectOutLen;
        byte[] dispatchOutput;
    }

    public void putClass(CtKMS2Object_MultipleCMD inst, int usersetId) throws CtKMS2Exception {
        // The command count is sent as 2 bytes, so the list is capped below 0xFFFF; a duplicate ID
        // is rejected the same way.
        if (cmd_list.size() >= 0xFFFF)
            throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
        for (CMD_Info cmd : cmd_list) {
            if (usersetId == cmd.usersetId)
                throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
        }

        CMD_Info cmd = new CMD_Info();
        cmd.usersetId = usersetId;
        // Each input must begin with its own 2-byte function ID, which is later handed to the
        // parser.
        cmd.functionId = toShort16(inst.getMultipleCMD_Input(), 0);
        cmd.dispatchInput = inst.getMultipleCMD_Input();
        cmd.expectOutLen = inst.getExpectOutLen();
        cmd.dispatchOutput = new byte[0];
        cmd_list.add(cmd);
    }

    public void start() throws CtKMS2Exception {
        byte[] OutBuf = new byte[0];
        // 4 header bytes for the batch function ID and the command count.
        int InBufSize = 4;
        int OutBufSize = 0;

        for (CMD_Info cmd : cmd_list) {
            InBufSize += cmd.dispatchInput.length;
            OutBufSize += cmd.expectOutLen;
        }

        ByteBuffer bb = ByteBuffer.allocate(InBufSize);
        bb.put(toByteArray_USHORT(ID_MultipleCMD));
        bb.put(toByteArray_USHORT(cmd_list.size()));
        for (CMD_Info cmd : cmd_list) {
            bb.put(cmd.dispatchInput);
        }

        int error = 0;
        try {
            OutBuf = super.dispatch(bb.array(), OutBufSize);
        } catch (CtKMS2Exception e) {
            error = e.getErrorCode();
        }

        // A failed dispatch with no usable reply is rethrown with its error code.
        if (error != 0 && OutBuf.length < 2)
            throw new CtKMS2Exception(error);
        // Reply is a 2-byte count followed by a 2-byte length and data per command; the i-th
        // output is stored on the i-th command added.
        return_block_size = toShort16(OutBuf, 0);
        int offset = 2;
        for (int i = 0; i < return_block_size; i++) {
            short DispatchOutLen = toShort16(OutBuf, offset);
            offset += 2;
            cmd_list.get(i).dispatchOutput = Arrays.copyOfRange(OutBuf, offset, offset + DispatchOutLen);
            offset += DispatchOutLen;
        }

        if (error != 0)
            throw new CtKMS2Exception(error, cmd_list.get(return_block_size).usersetId);
    }

    public void pullClass(CtKMS2Object_MultipleCMD inst, int usersetId) throws CtKMS2Exception {
        // An ID not added, or beyond the returned count, raises MULTIPLECMD_ID_ERROR.
        for (int i = 0; i < return_block_size; i++) {
            if (cmd_list.get(i).usersetId == usersetId) {
                inst.parseMultipleCMDOutput(cmd_list.get(i).dispatchOutput, cmd_list.get(i).functionId);
                return;
            }
        }

        throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
    }

    /**
     * Also discards stored outputs, so pullClass fails until the next start.
     */
    public void clear() {
        block_size = 0;
        return_block_size = 0;
        cmd_list.clear();
    }
}
