package CTOS.emvcl;

/**
 * How the contactless kernel encrypts card data: key set and index, cipher, ICV and padding.
 */
public class EMVCLSecureDataInfo {
	public int version;
	public byte keyType;
	public int cipherKeySet;
	public int cipherKeyIndex;
	public byte cipherMethod;
	public byte checksumType;
	public int ICVLen;
	public byte[] ICV;
	public byte paddingMethod;
	public byte LRCIncluded;
	public byte SS_ESIncluded;
	public byte isKSNFixed;
}
