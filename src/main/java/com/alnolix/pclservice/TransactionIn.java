/*
 * Holds the input record of a transaction as fixed-length byte fields and carries it between
 * processes as a Parcelable. Every field starts filled with spaces. The few public setters
 * right-align a string in its field, pad the left with '0' and reject strings longer than the
 * field. Getters return the whole field as text, padding included. writeToParcel and
 * readFromParcel move the fields in one fixed order into arrays already sized by Init, so order
 * and sizes must match on both sides.
 */
package com.alnolix.pclservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/**Input data of a transaction, kept as fixed-size byte fields.
 */
public final class TransactionIn implements Parcelable {
	private final static int AMOUNT_SIZE = 12;
	private final static int CURRENCY_CODE_SIZE = 3;
	private final static int OPERATION_SIZE = 1;
	private final static int TERM_NUM_SIZE = 8;
	private final static int END_DATE_VALIDITY_SIZE = 4;
	private final static int USER_DATA_SIZE = 32;
	private final static int AUTHORIZATION_TYPE_SIZE = 1;
	private final static int AUTHORIZATION_NUM_SIZE = 9;
	private final static int CTRL_CHEQUE_SIZE = 1;
	private final static int CMC7_SIZE = 35;
	/**
	 * Space byte that Init writes into every field to mark it as unset.
	 */
	private final static byte EMPTY_CHARACTER_CODE = 0x20;
	private final static int ERROR_CODE_SIZE = 4;
	private final static int ISO2_SIZE = 38;
	private final static int PAN_SIZE = 19;

	//Primary amount fields
	byte cAmount[]; 
	byte cCurrencyCode[];
	
	//Secondary amount fields
	byte cAmount2[];
	byte cCurrencyCode2[];
	
	byte cOperation[];
	byte cTenderType[];
	byte cReaderType[];
	byte cCustomerPresent[];

	byte cTermNum[];
	
	//Cash Number
	byte cCashNum[];
	
	byte cTrnsNum[];
	
	byte cPan[];
	byte cCryptoVAD[];
	
	byte cDateInitValidite[];
	byte cDateFinValidite[];
	byte cIso2[];
	byte cAutoType[];
	
	byte cNumContexte[];
	byte cNumAuto[];
	byte cCtrlCheque[];
	byte cIdentCheque[];
	byte cCmc7[];
	byte cUserData1[];
	byte cUserData2[];
	byte cOption[];
	byte cTutorialMode[];
	byte cNumTicket[];
	byte cNumDossier[];
	byte cTypeFacture[];
	byte FFU[];
 
	/**
	 * Authorization type field value :
	 * Confirmed authorization code
	 */
	public enum AuthorizationType {
		/**
		 * Labels are single characters so they fit the one-byte field; pass toString() to
		 * setAuthorizationType.
		 */
		AUTHORIZATION_FORCED("1"), // Avec autorisation
		AUTHORIZATION_NOT_FORCED("2"); // Sans autorisation
		private String label;

		private AuthorizationType(String label) {
			this.label = label;
		} 
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Authorization control field value :
	 * Confirmed CTRL cheque type
	 */
	public enum CheckControl {
		/**
		 * Single-character labels meant for setCtrlCheque via toString().
		 */
		CHECK_CONTROL_FNCI("1"), // Control FNCI Only
		CHECK_CONTROL_GUARANTEE("2"); // Control Only Guarantee
		private String label;

		private CheckControl(String label) {
			this.label = label;
		} 
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Operation type field value
	 */
	public enum OperationType {
		/**
		 * Labels are the one-byte codes for setOperation, e.g.
		 * setOperation(OPERATION_DEBIT.toString()) stores "C".
		 */
		OPERATION_DEBIT("C"), // Debit
		OPERATION_CREDIT("D"), // Credit
		OPERATION_CANCEL("J"), // Annulation
		OPERATION_DUPLICATE("K"); // duplicata 
		private String label;

		private OperationType(String label) {
			this.label = label;
		} 
		@Override
		public String toString() {
			return label;
		}
	}
	
	
	/**
	 * Allocation happens here so setters and the parcel methods always find arrays of their fixed
	 * sizes.
	 */
	public TransactionIn(){
		Init();
	}
	
	/**
	 * These sizes fix the record layout: they add up to the 384 bytes reported by getLength, and
	 * readFromParcel reads into exactly these arrays.
	 */
	private void Init()
	{
		cAmount = new byte[AMOUNT_SIZE];
		cCurrencyCode = new byte[CURRENCY_CODE_SIZE];
		cAmount2 = new byte[AMOUNT_SIZE];
		cCurrencyCode2 = new byte[CURRENCY_CODE_SIZE];
		cOperation = new byte[OPERATION_SIZE];
		cTenderType = new byte[2];
		cReaderType = new byte[2];
		cCustomerPresent = new byte[1];
		cTermNum = new byte[TERM_NUM_SIZE];
		cCashNum = new byte[TERM_NUM_SIZE];
		cTrnsNum = new byte[4];
		cPan = new byte[PAN_SIZE];
		cCryptoVAD = new byte[3];

		cDateInitValidite = new byte[4];
		cDateFinValidite = new byte[END_DATE_VALIDITY_SIZE];
		// ISO2_SIZE plus two bytes, 40 in all.
		cIso2 = new byte[ISO2_SIZE + 2];
		cAutoType = new byte[AUTHORIZATION_TYPE_SIZE];
		// Built from END_DATE_VALIDITY_SIZE + 4, giving 8 bytes.
		cNumContexte = new byte[END_DATE_VALIDITY_SIZE + 4];
		cNumAuto = new byte[AUTHORIZATION_NUM_SIZE];
		cCtrlCheque = new byte[CTRL_CHEQUE_SIZE];
		cIdentCheque = new byte[1];
		cCmc7 = new byte[CMC7_SIZE];
		cUserData1 = new byte[USER_DATA_SIZE];
		cUserData2 = new byte[USER_DATA_SIZE];
		cOption = new byte[8];
		cTutorialMode = new byte[1];
		cNumTicket = new byte[8];
		cNumDossier = new byte[12];
		cTypeFacture = new byte[1];
		// A 109-byte block at the end of the record with no setter; it stays spaces unless filled
		// from a parcel.
		FFU = new byte[109];
		java.util.Arrays.fill(cAmount, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCurrencyCode, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cAmount2, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCurrencyCode2, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cOperation, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cTenderType, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cReaderType, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCustomerPresent, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cTermNum, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCashNum, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cTrnsNum, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cPan, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCryptoVAD, EMPTY_CHARACTER_CODE);

		java.util.Arrays.fill(cDateInitValidite, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cDateFinValidite, EMPTY_CHARACTER_CODE);

		java.util.Arrays.fill(cIso2, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cAutoType, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cNumContexte, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cNumAuto, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCtrlCheque, EMPTY_CHARACTER_CODE);

		java.util.Arrays.fill(cIdentCheque, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cCmc7, EMPTY_CHARACTER_CODE);
		
		java.util.Arrays.fill(cUserData1, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cUserData2, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cOption, EMPTY_CHARACTER_CODE);

		java.util.Arrays.fill(cTutorialMode, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cNumTicket, EMPTY_CHARACTER_CODE);
		java.util.Arrays.fill(cNumDossier, EMPTY_CHARACTER_CODE);

		java.util.Arrays.fill(cTypeFacture, EMPTY_CHARACTER_CODE);

		java.util.Arrays.fill(FFU, EMPTY_CHARACTER_CODE);

		
	}
	/**
	 * First fills the entire field with '0' (0x30), then copies the value's bytes into its right
	 * end; an empty value therefore leaves the field all zeros.
	 */
	private void FillWithZero(byte[] field, String value) {
		
		byte[] toCopy = value.getBytes(Charset.defaultCharset());
			
		for (int i = 0; i < field.length; i++) {
			field[i] = 0x30;
		}
		
		// The copy starts at field.length - toCopy.length: for a 12-byte amount and "1500" it
		// starts at 8, giving "000000001500". setData has already checked that the value fits,
		// which keeps this index from going negative.
		for (int i  = field.length-toCopy.length; i < field.length; i++) {
			field[i] = toCopy[i-field.length+toCopy.length];
		}
	}

	/**
	 * Function that sets the data into the specified array, left-padding missing bytes with 0x30 
	 * @param field
	 * @param length maximum of the length
	 * @param value to be set.
	 * @return true if set OK, false if value is longer than length
	 */
	private boolean setData(byte[] field, int length, String value) {
		// Rejects values whose encoded bytes are longer than the field, so the field is never overrun.
		if (value.getBytes(Charset.defaultCharset()).length > length)
			return false;
		// FillWithZero sizes by field.length, not by length, so each caller passes the size
		// constant that matches its field.
		FillWithZero(field, value);
		return true;
	}
	
	/**
	 * Decodes the whole field with the platform default charset, so an untouched field comes back
	 * as spaces and a set one keeps its '0' padding.
	 */
	private String getData(byte[] field) {
		return new String(field);
	}

	/**
	 * Sets the field 
	 * @param value
	 * @return true if set OK as specified in setData
	 */
	public boolean setAmount(String value) {
		// Twelve bytes; a 13-character value returns false and leaves the previous content in
		// place.
		return setData(this.cAmount, AMOUNT_SIZE, value);
	}
	
	/**
	 * Eight bytes, zero-padded on the left like the amount.
	 */
	public boolean setTermNum(String value) {
		return setData(this.cTermNum, TERM_NUM_SIZE, value);
	}

	/**
	 * 
	 * @param value ISO format of the currency e.g 978 for Euro
	 * @return true if set OK as specified in setData
	 */
	public boolean setCurrencyCode(String value) {
		// Three bytes, the length of a numeric code such as 978; "78" would be stored as "078".
		return setData(this.cCurrencyCode, CURRENCY_CODE_SIZE, value);
	}
	
	/**
	 * Set the operation type as C, D, J or K, specified in 
	 * @see {@link com.alnolix.pclservice.TransactionIn.OperationType} for possible values
	 * @param value string field
	 * @return true if value is valid and set ok. 
	 */
	public boolean setOperation(String value) {
		// Only the length is checked, so any string of at most one byte is stored; an empty string
		// stores '0'.
		return setData(this.cOperation, OPERATION_SIZE, value);
	}

	/**
	 * 
	 * @param value
	 * @return true if value is valid and set ok.
	 */
	public boolean setAuthorizationType(String value) {
		// One byte; meant for an AuthorizationType label.
		return setData(this.cAutoType, AUTHORIZATION_TYPE_SIZE, value);
	}

	/**
	 * 
	 * @param value
	 * @return true if value is valid and set ok.
	 */
	public boolean setCtrlCheque(String value) {
		// One byte; meant for a CheckControl label.
		return setData(this.cCtrlCheque, CTRL_CHEQUE_SIZE, value);
	}

	/**
	 * Set user defined data, 32 bytes length maximum
	 * @param value
	 * @return true if value is valid and set ok.
	 */
	public boolean setUserData1(String value) {
		// Shorter data is padded on the left with '0', not with spaces.
		return setData(this.cUserData1, USER_DATA_SIZE, value);
	}

	public String getAmount() {
		return getData(this.cAmount);
	}
	
	public String getTermNum() {
		return getData(this.cTermNum);
	}
	
	public String getCurrencyCode() {
		return getData(this.cCurrencyCode);
	}
	
	public String getOperation() {
		return getData(this.cOperation);
	}

	public String getAuthorizationType() {
		return getData(this.cAutoType);
	}

	public String getCtrlCheque() {
		return getData(this.cCtrlCheque);
	}

	public String getUserData1() {
		return getData(this.cUserData1);
	}
	
    /**
     * Init must run first because readFromParcel reads into the existing arrays and relies on
     * their sizes.
     */
    private TransactionIn(Parcel in) {
    	this.Init();
        readFromParcel(in);
    }

    @Override
	public int describeContents() {
        return 0;
    }
    
	/**
	 * Each field is written as its own length-prefixed array, in the same order readFromParcel
	 * reads them back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(cAmount); 
		out.writeByteArray(cCurrencyCode);
		out.writeByteArray(cAmount2);
		out.writeByteArray(cCurrencyCode2);
		out.writeByteArray(cOperation);
		out.writeByteArray(cTenderType); 
		out.writeByteArray(cReaderType);
		out.writeByteArray(cCustomerPresent);
		
		out.writeByteArray(cTermNum);
		
		out.writeByteArray(cCashNum);
		
		out.writeByteArray(cTrnsNum);
		
		out.writeByteArray(cPan);
		out.writeByteArray(cCryptoVAD);
		
		out.writeByteArray(cDateInitValidite); 
		 out.writeByteArray(cDateFinValidite); 
		 out.writeByteArray(cIso2); 
		 out.writeByteArray(cAutoType); 
		 out.writeByteArray(cNumContexte); 
		 out.writeByteArray(cNumAuto); 
		 out.writeByteArray(cCtrlCheque);
		 out.writeByteArray(cIdentCheque);
		 out.writeByteArray(cCmc7); 
		 out.writeByteArray(cUserData1); 
		 out.writeByteArray(cUserData2); 
		 out.writeByteArray(cOption); 
		 out.writeByteArray(cTutorialMode);
		 out.writeByteArray(cNumTicket); 
		 out.writeByteArray(cNumDossier); 
		 out.writeByteArray(cTypeFacture); 
		 out.writeByteArray(FFU);      	
	}
	
	/**
	 * Parcel.readByteArray fills a given array and throws if the stored length differs from it, so
	 * both sides must use the same field sizes and order.
	 */
	public void readFromParcel(Parcel in) {
		in.readByteArray(cAmount); 
		in.readByteArray(cCurrencyCode);
		in.readByteArray(cAmount2);
		in.readByteArray(cCurrencyCode2);
		in.readByteArray(cOperation);
		in.readByteArray(cTenderType); 
		in.readByteArray(cReaderType);
		in.readByteArray(cCustomerPresent);
		in.readByteArray(cTermNum);
		
		in.readByteArray(cCashNum);
		
		in.readByteArray(cTrnsNum);
		
		in.readByteArray(cPan);
		in.readByteArray(cCryptoVAD);
		
		in.readByteArray(cDateInitValidite); 
		in.readByteArray(cDateFinValidite); 
		 in.readByteArray(cIso2); 
		 in.readByteArray(cAutoType); 
		 in.readByteArray(cNumContexte); 
		 in.readByteArray(cNumAuto); 
		 in.readByteArray(cCtrlCheque);
		 in.readByteArray(cIdentCheque);
		 in.readByteArray(cCmc7); 
		 in.readByteArray(cUserData1); 
		 in.readByteArray(cUserData2); 
		 in.readByteArray(cOption); 
		 in.readByteArray(cTutorialMode);
		 in.readByteArray(cNumTicket); 
		 in.readByteArray(cNumDossier); 
		 in.readByteArray(cTypeFacture); 
		 in.readByteArray(FFU);      	
	}	
	 /**
	  * Android uses this to rebuild instances, going through the private constructor that sizes
	  * the fields first.
	  */
	 public static final Parcelable.Creator<TransactionIn> CREATOR = new Parcelable.Creator<TransactionIn>() {
	        public TransactionIn createFromParcel(Parcel in) { 
	            return new TransactionIn(in); 
	        } 
	 
	        public TransactionIn[] newArray(int size) {
	            return new TransactionIn[size]; 
	        } 
	   }; 	

		/**
		 * Sum of all field lengths; with the sizes set in Init it is 384. It must list the same
		 * fields as the parcel methods for the total to describe the whole record.
		 */
		public int getLength()
	    {
	    	int len=0;
			 len+=cAmount.length;                                                                       
			 len+=cCurrencyCode.length;                                                                 
			 len+=cAmount2.length;                                                                      
			 len+=cCurrencyCode2.length;                                                             
			 len+=cOperation.length;                                                                 
			 len+=cTenderType.length;                                                               
			 len+=cReaderType.length;                                                              
			 len+=cCustomerPresent.length;                                                             
			 len+=cTermNum.length;                                                                  
			 len+=cCashNum.length;                                
			 len+=cTrnsNum.length;                                 
			 len+=cPan.length;                                    
			 len+=cCryptoVAD.length;                               
			 len+=cDateInitValidite.length;                       
			 len+=cDateFinValidite.length;                       
			 len+=cIso2.length;                                  
			 len+=cAutoType.length;                             
			 len+=cNumContexte.length;                         
			 len+=cNumAuto.length;                            
			 len+=cCtrlCheque.length;                        
			 len+=cIdentCheque.length;                      
			 len+=cCmc7.length;                            
			 len+=cUserData1.length;                      
			 len+=cUserData2.length;                     
			 len+=cOption.length;                       
			 len+=cTutorialMode.length;                    
			 len+=cNumTicket.length;                      
			 len+=cNumDossier.length;                    
			 len+=cTypeFacture.length;                  
			 len+=FFU.length;                          
			 return len;
	    }
}
