package com.glide.kmf.commons;

import com.glide.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * <p>
 * Representation of KMF Key Metadata
 * 
 *
 */
public class KMFKeyMetadata implements Serializable
{
	@SerializedName("alg")
	private String fAlg; // algorithm name
	@SerializedName("mode")
	private String fMode; // optional cipher mode, used only in ciphers
	@SerializedName("padding")
	private String fPadding; // optional cipher padding, used only in ciphers
	@SerializedName("hashing_alg")
	private String	fHashingAlg;	// optional hashing algorithm, used only for OAEP padding
	/**
	 * Read by KMFKeyWrapper as 1 for public, 2 for private and 3 for symmetric keys. Any other
	 * value makes building the key fail.
	 */
	@SerializedName("key_type")
	private int fKeyType; // symmetric, private, public
	/**
	 * Derived once in the constructor from the algorithm, mode and padding. The setters for those
	 * three fields do not recompute it.
	 */
	@SerializedName("cipher_spec")	
	private String fCipherSpecification; 
	/**
	 * Serialized as kmf_size here, while KMFKeySpecData uses key_size for its key size.
	 */
	@SerializedName("kmf_size")
	private int fKeySize; // 2048, 1024, 512, 256
	@SerializedName("type_id")	
	private String fTypeId;
	@SerializedName("key_id")
	private String fKeyId;
	@SerializedName("equality_preserving")
	private boolean fIsEqualityPreserving;
	/**
	 * Set by the constructors. The separate expiration_date field below is filled only through its
	 * setter.
	 */
	@SerializedName("expiration_time")
	private String fExpirationTime;
	@SerializedName("path")
	private String fPath;
	@SerializedName("kcv")
	private String fKcv;
	
	@SerializedName("key_version")
	private int fKeyVersion;
	@SerializedName("key_lifecycle_state")
	private String fKeyLifecycleState;
	@SerializedName("activation_date")
	private String fActivationDate;
	@SerializedName("generation_date")
	private String fGenerationDate;
	@SerializedName("last_renewal_date")
	private String fLastRenewalDate;
	@SerializedName("last_retated_date")
	private String fLastRotatedDate;
	@SerializedName("operations")
	private String fOperations;
	@SerializedName("future_activation_date")
	private String fFutureActivationDate;
	@SerializedName("future_renewal_date")
	private String fFutureRenewalDate;
	@SerializedName("future_rotation_date")
	private String fFutureRotationDate;
	@SerializedName("future_destruction_date")
	private String fFutureDestructionDate;
	@SerializedName("deactivation_date")
	private String fDeactivationDate;
	@SerializedName("expiration_date")
	private String fExpirationDate;
	@SerializedName("revocation_date")
	private String fRevocationDate;
	@SerializedName("revocation_reason")
	private String fRevocationReason;
	@SerializedName("compromise_date")
	private String fCompromiseDate;
	@SerializedName("destruction_date")
	private String fDestructionDate;
	@SerializedName("last_usage")
	private String fLastUsage;
	/**
	 * Held as a long and starts at 0 unless the full constructor passes a count.
	 */
	@SerializedName("total_usage_count")
	private long fTotalCount;
	

	/**
	 * 
	 * @param aAlg Algorithm
	 * @param aMode optional Mode of operation
	 * @param aPadding optional Padding algorithm
	 * @param aHashingAlg optional Hashing algorithm, needed only if the padding algorithm is OAEP
	 * @param aKeySize Key size
	 * @param aKeyId Key Id
	 * @param aKeyType Key type, symmetric, Public or Private keys
	 * @param aTypeId The TypeId provided during Key generation
	 */
	
	public KMFKeyMetadata( String aAlg, String aMode, String aPadding, String aHashingAlg, int aKeySize, String aKeyId, int aKeyType, String aTypeId )
	{
		// Defaults are not equality preserving, the fixed expiration string shared by the shorter
		// constructors, and a usage count of 0.
		this( aAlg, aMode, aPadding,  aHashingAlg,  aKeySize, aKeyId, aKeyType, aTypeId, false, "2229-12-30 23:59:59", 0 );
	}
	
	/**
	 * 
	 * @param aAlg Algorithm
	 * @param aMode optional Mode of operation
	 * @param aPadding optional Padding algorithm
	 * @param aHashingAlg optional Hashing algorithm, needed only if the padding algorithm is OAEP
	 * @param aKeySize Key size
	 * @param aKeyId Key Id
	 * @param aKeyType Key type, symmetric, Public or Private keys
	 * @param aTypeId The TypeId provided during Key generation
	 * @param aIsEqualityPreserving TRUE/FALSE. Indicate if this key is equality preserving or not.
	 */

	public KMFKeyMetadata( String aAlg, String aMode, String aPadding, String aHashingAlg, int aKeySize, String aKeyId, int aKeyType, String aTypeId, boolean aIsEqualityPreserving )
	{
		// Uses the same expiration string and zero usage count as the shortest constructor.
		this( aAlg, aMode, aPadding,  aHashingAlg,  aKeySize, aKeyId, aKeyType, aTypeId, aIsEqualityPreserving, "2229-12-30 23:59:59", 0 );
	}
	

	/**
	 * 
	 * @param aAlg Algorithm
	 * @param aMode optional Mode of operation
	 * @param aPadding optional Padding algorithm
	 * @param aHashingAlg optional Hashing algorithm, needed only if the padding algorithm is OAEP
	 * @param aKeySize Key size
	 * @param aKeyId Key Id
	 * @param aKeyType Key type, symmetric, Public or Private keys
	 * @param aTypeId The TypeId provided during Key generation
	 * @param aIsEqualityPreserving TRUE/FALSE. Indicate if this key is equality preserving or not.
	 * @param aExpirationTime The expiration time of this key.
	 */
	public KMFKeyMetadata( String aAlg, String aMode, String aPadding, String aHashingAlg, int aKeySize, String aKeyId, int aKeyType, String aTypeId, boolean aIsEqualityPreserving,
							String aExpirationTime)
	{
		// The usage count starts at 0.
		this( aAlg, aMode, aPadding, aHashingAlg, aKeySize, aKeyId, aKeyType, aTypeId, aIsEqualityPreserving, aExpirationTime, 0 );
	}
	
	/**
	 * Mode and padding are normalized per algorithm instead of stored as given, so getMode and
	 * getPadding can differ from the arguments.
	 */
	public KMFKeyMetadata( String aAlg, String aMode, String aPadding, String aHashingAlg, int aKeySize, String aKeyId, int aKeyType, String aTypeId, boolean aIsEqualityPreserving,
						   String aExpirationTime, long aTotal)
	{
		fAlg = aAlg;
		// Must run after fAlg is set. Only AES and DESede keep a mode, and every other algorithm
		// gets None.
		fMode = getKMFModeFromAlgoAndMode( fAlg, aMode );
		// Takes the raw mode argument. For AES the CBC check gives the same result as with fMode,
		// because a given mode is kept unchanged.
		fPadding = getKMFPaddingFromAlgoAndMode( fAlg, aMode, aPadding );
		fHashingAlg = aHashingAlg;
		fKeyType = aKeyType;
		fTypeId = aTypeId;
		fKeySize = aKeySize;
		// Must stay after fAlg, fMode and fPadding are assigned, because getCipherSpecification
		// joins those fields and not its arguments. For example, AES with mode CBC gives AES/CBC/
		// followed by the PKCS7 padding value.
		fCipherSpecification = getCipherSpecification(fAlg, fMode, fPadding, fKeySize);
		fKeyId = aKeyId;
		fIsEqualityPreserving = aIsEqualityPreserving;
		fExpirationTime = aExpirationTime;
		fTotalCount = aTotal;
	}
	
	/**
	 * Create a Cipher Specification string by combining, the algorithm, mode and padding.
	 * The generated Cipher Specification string will contain the algorithm name followed by the
	 * mode and padding, separated by the '/'. EC keys always use "ECIES".
	 * 
	 * @param aAlg Algorithm
	 * @param aMode optional Mode of operation
	 * @param aPadding optional Padding algorithm
	 * @param aKeySize Key size
	 * @return A Cipher specification string
	 */
	private String getCipherSpecification( String aAlg, String aMode, String aPadding, int aKeySize )
	{
		// EC ignores mode, padding and key size and always yields ECIES.
		if ( "EC".equalsIgnoreCase( aAlg ) )
		{
			return "ECIES";
		}
		
		// Reads the fields, so the result is only right once the constructor has assigned them.
		// The key size never appears in the result.
		return String.join( "/", fAlg, fMode, fPadding );
	}
	
	/**
	 * 
	 * @param aAlg Algorithm
	 * @param aMode User provided Mode of operation
	 * @return Not overridden Mode if it exists, or NONE if algorithm does not require
	 * an Mode of operation, or the mode value is null or empty.
	 */
	private String getKMFModeFromAlgoAndMode( final  String aAlg, final String aMode )
	{		
		// The comparison ignores case, but the mode keeps the caller's casing, so cbc stays cbc in
		// the cipher specification.
		if ( "AES".equalsIgnoreCase( aAlg ) || "DESede".equalsIgnoreCase( aAlg ) )
		{
			// A missing mode becomes None.
			return ( StringUtil.nil( aMode ) ? "None" : aMode);
		} 
		
		// RSA, or EC
		return "None";
	}
	
	/**
	 * 
	 * @param aAlg Algorithm
	 * @param aMode optional Mode of operation
	 * @param aPadding User provided padding algorithm
	 * @return 
	 * User provided padding or an enforced default padding, depending on algorithm and mode.
	 */
	private String getKMFPaddingFromAlgoAndMode( final  String aAlg, final String aMode, final String aPadding )
	{
		// RSA uses the provided padding.
		// If padding is not provided, it defaults to OAEP with SHA-1 and MGF1.
		if ( "RSA".equalsIgnoreCase( aAlg ) )
		{
			// Only RSA keeps a caller's padding. With none given it falls back to OAEP with SHA-1
			// and MGF1.
			return ( StringUtil.nil( aPadding )? KMFEncryptionPadding.OAEP_SHA1_MGF1.getPadding(): aPadding  );
		} 
		// AES/CBC mode enforces PKCS7 padding. 
		else if ( "AES".equalsIgnoreCase(aAlg) && "CBC".equalsIgnoreCase( aMode ) )
		{
			// Only CBC forces PKCS7. AES in any other mode, or with no mode, drops to NOPADDING
			// below.
			return KMFEncryptionPadding.PKCS7.getPadding();
		}
		// DESede enforces PKCS5 padding.
		else if ( "DESede".equalsIgnoreCase(aAlg) )
		{
			// Every DESede mode gets PKCS5, replacing any padding the caller passed.
			return KMFEncryptionPadding.PKCS5.getPadding();
		}
		
		// All other algorithms do not require a padding and either none or any padding value
		// declared by the user will be discarded.
		return KMFEncryptionPadding.NOPADDING.getPadding();
	}

	/**
	 * @return the fCipherSpecification
	 */
	public String getCipherSpecification()
	{
		return fCipherSpecification;
	}
	/**
	 * @return the fKeySize
	 */
	public int getKeySize()
	{
		return fKeySize;
	}
	
	/**
	 * @return the fKeyId
	 */
	public String getKeyId()
	{
		return fKeyId;
	}

	/**
	 * @return the fAlg
	 */
	public String getAlg()
	{
		return fAlg;
	}

	/**
	 * @return the fMode
	 */
	public String getMode()
	{
		return fMode;
	}

	/**
	 * @return the fPadding
	 */
	public String getPadding()
	{
		return fPadding;
	}

	public String getHashingAlg()
	{
		return fHashingAlg;
	}

	/**
	 * @return the fKeyType
	 */
	public int getKeyType()
	{
		return fKeyType;
	}

	/**
	 * @return the fTypeId
	 */
	public String getTypeId()
	{
		return fTypeId;
	}

	/**
	 * @param aKeyId the fKeyId to set
	 */
	public void setKeyId( String aKeyId )
	{
		this.fKeyId = aKeyId;
	}

	/**
	 * @param aAlg the fAlg to set
	 */
	public void setAlg( String aAlg )
	{
		this.fAlg = aAlg;
	}

	/**
	 * @param aMode the fMode to set
	 */
	public void setMode( String aMode )
	{
		this.fMode = aMode;
	}

	/**
	 * @param aPadding the fPadding to set
	 */
	public void setPadding( String aPadding )
	{
		this.fPadding = aPadding;
	}

	public void setHashingAlg( String aHashingAlg )
	{
		this.fHashingAlg = aHashingAlg;
	}
	/**
	 * @param aKeyType the fKeyType to set
	 */
	public void setKeyType( int aKeyType )
	{
		this.fKeyType = aKeyType;
	}

	/**
	 * Stored as given, with no check against the algorithm, mode or padding fields.
	 */
	public void setCipherSpecification( String aCipherSpecification )
	{
		this.fCipherSpecification = aCipherSpecification;
	}

	/**
	 * @param aKeySize the fKeySize to set
	 */
	public void setKeySize( int aKeySize )
	{
		this.fKeySize = aKeySize;
	}

	public void setTypeId( String aTypeId )
	{
		this.fTypeId = aTypeId;
	}
	
	/**
	 * 
	 * @return true if this key is equality preserving; false otherwise.
	 */
	public boolean isEqualityPreserving()
	{
		return fIsEqualityPreserving;
	}
	
	public void setEqualityPreserving( boolean aIsEqualityPreserving )
	{
		this.fIsEqualityPreserving = aIsEqualityPreserving;
	}

	public String getExpirationTime(){
		return fExpirationTime;
	}

	public void setExpirationTime( String aExpirationTime){
		fExpirationTime = aExpirationTime;
	}

	public String getPath(){
		return fPath;
	}

	public void setPath( String aPath){
		fPath = aPath;
	}

	public String getKcv(){
		return fKcv;
	}

	public void setKcv( String aKcv){
		fKcv = aKcv;
	}

	public String getKeyLifecycleState() {
		return fKeyLifecycleState;
	}

	public void setKeyLifecycleState(String aKeyLifecycleState) {
		this.fKeyLifecycleState = aKeyLifecycleState;
	}

	public String getActivationDate() {
		return fActivationDate;
	}

	public void setActivationDate(String aActivationDate) {
		this.fActivationDate = aActivationDate;
	}

	public String getGenerationDate() {
		return fGenerationDate;
	}

	public void setGenerationDate(String aGenerationDate) {
		this.fGenerationDate = aGenerationDate;
	}

	public void setKeyVersion(int aKeyVersion) {
		this.fKeyVersion = aKeyVersion;
	}

	public int getKeyVersion() {
		return fKeyVersion;
	}

	public void setLastRenewalDate(String aLastRenewalDate) {
		this.fLastRenewalDate = aLastRenewalDate;
	}

	public String getLastRenewalDate() {
		return fLastRenewalDate;
	}

	public void setLastRotatedDate(String aLastRotatedDate) {
		this.fLastRotatedDate = aLastRotatedDate;
	}

	public String getLastRotatedDate() {
		return fLastRotatedDate;
	}

	public void setOperations(String aOperations) {
		this.fOperations = aOperations;
	}

	public String getOperations() {
		return fOperations;
	}

	public void setFutureActivationDate(String aFutureActivationDate) {
		this.fFutureActivationDate = aFutureActivationDate;
	}

	public String getFutureActivationDate() {
		return fFutureActivationDate;
	}

	public void setFutureRenewalDate(String aFutureRenewalDate) {
		this.fFutureRenewalDate = aFutureRenewalDate;
	}

	public String getFutureRenewalDate() {
		return fFutureRenewalDate;
	}

	public void setFutureRotationDate(String aFutureRotationDate) {
		this.fFutureRotationDate = aFutureRotationDate;
	}

	public String getFutureRotationDate() {
		return fFutureRotationDate;
	}

	public void setFutureDestructionDate(String aFutureDestructionDate) {
		this.fFutureDestructionDate = aFutureDestructionDate;
	}

	public String getFutureDestructionDate() {
		return fFutureDestructionDate;
	}

	public void setDeactivationDate(String aDeactivationDate) {
		this.fDeactivationDate = aDeactivationDate;
	}

	public String getDeactivationDate() {
		return fDeactivationDate;
	}

	public void setExpirationDate(String aExpirationDate) {
		this.fExpirationDate = aExpirationDate;
	}

	public String getExpirationDate() {
		return fExpirationDate;
	}

	public void setRevocationDate(String aRevocationDate) {
		this.fRevocationDate = aRevocationDate;
	}

	public String getRevocationDate() {
		return fRevocationDate;
	}

	public void setRevocationReason(String aRevocationReason) {
		this.fRevocationReason = aRevocationReason;
	}

	public String getRevocationReason() {
		return fRevocationReason;
	}

	public void setCompromiseDate(String aCompromiseDate) {
		this.fCompromiseDate = aCompromiseDate;
	}

	public String getCompromiseDate() {
		return fCompromiseDate;
	}

	public void setDestructionDate(String aDestructionDate) {
		this.fDestructionDate = aDestructionDate;
	}

	public String getDestructionDate() {
		return fDestructionDate;
	}

	public void setLastUsage(String aLastUsage) {
		this.fLastUsage = aLastUsage;
	}

	public String getLastUsage() {
		return fLastUsage;
	}

	public long getTotalCount(){
		return fTotalCount;
	}

	public void setTotalCount(long aTotal){
		fTotalCount=aTotal;
	}
}
