/*
 * Asks the TR34 service, through the inherited dispatch, for its library version with command 0,
 * and sends the init command 1.
 */
package CTOS;

public class CtTR34System extends CtTR34Object{
    /********************************************/
    /*******  Private Variable Declartion *******/
    private static final String TAG="CtTR34System Class";

    public final String getLibVersion()throws CtTR34Exception{
        byte [] result=super.dispatch(toByteArray_USHORT(0),128);
        // The reply holds a two-byte length, then that many bytes decoded with the platform
        // charset.
        return new String(result,2,toShort16(result,0));
    }

    public final void init()throws CtTR34Exception{
        super.dispatch(toByteArray_USHORT(1));
    }

}
