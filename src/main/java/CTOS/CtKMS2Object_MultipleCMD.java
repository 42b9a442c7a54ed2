/*
 * Base for objects that can join a batched command: subclasses fill the input bytes and the
 * expected output length, and parseMultipleCMDOutput receives their slice of the batch reply.
 */
package CTOS;

abstract class CtKMS2Object_MultipleCMD extends CtKMS2Object {

    protected byte[] multipleCMD_Input = new byte[0];
    protected int multipleCMD_ExpectOutLen = 0;
    protected byte[] multipleCMD_Output = new byte[0];

    protected byte[] getMultipleCMD_Input() {
        return multipleCMD_Input;
    }

    protected int getExpectOutLen() {
        return multipleCMD_ExpectOutLen;
    }

    protected abstract int parseMultipleCMDOutput(byte[] pOut, int FunID);

    public final byte[] getMultipleCMDReturnBuff() {
        return multipleCMD_Output;
    }

}
