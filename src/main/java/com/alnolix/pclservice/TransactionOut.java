/*
 * Holds a transaction result as 43 fixed-length byte arrays and carries it between Android
 * processes through a Parcel. Init allocates every array at its set size. writeToParcel and
 * readFromParcel then walk the arrays in one shared order, and readFromParcel copies into the
 * arrays that already exist, so sender and receiver must agree on each size. A few getters turn
 * selected arrays into Strings, and getLength reports the combined byte count.
 */
package com.alnolix.pclservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class TransactionOut implements Parcelable
{
	/**
	 * These sizes fix array lengths in Init. AMOUNT_SIZE serves both amount arrays and
	 * ERROR_CODE_SIZE both four-byte code arrays, so changing one resizes the pair and also
	 * changes getLength and the parcel layout.
	 */
	private static final int AMOUNT_SIZE = 12;
	private static final int CURRENCY_CODE_SIZE = 3;
	private static final int ERROR_CODE_SIZE = 4;
	private static final int OPERATION_SIZE = 1;
	private static final int USER_DATA_SIZE = 32;
	private static final int PAN_SIZE = 19;
	private static final int AUTHORIZATION_NUM_SIZE = 9;
	private static final int END_DATE_VALIDITY_SIZE = 4;
	private static final int TERM_NUM_SIZE = 8;
	private static final int AUTHORIZATION_TYPE_SIZE = 1;
	private static final int CTRL_CHEQUE_SIZE = 1;
	private static final int CMC7_SIZE = 35;
	private static final int ISO2_SIZE = 38;

	/**
	 * The fields are package-private, so same-package code can write into them. Swapping in an
	 * array of another length changes what writeToParcel emits, and the receiving side's
	 * readFromParcel would then reject that field.
	 */
	byte[] cAmount;
	byte[] cCurrencyCode;
	byte[] cAmount2;
	byte[] cCurrencyCode2;
	byte[] cReponseCode;
	byte[] cC3Error;
	byte[] cTicketAvailable;
	byte[] cPan;
	byte[] cNumAuto;
	byte[] cSignatureDemande;
	byte[] cNumTerm;
	byte[] cTypeMedia;
	byte[] cIso2;
	byte[] cCmc7;
	byte[] cCardType;
	byte[] cSSCarte;
	byte[] cTimeLoc;
	byte[] cCardEndValidityDate;
	byte[] cCodeService;
	byte[] cTypeForcage;
	byte[] cTenderIdent;
	byte[] cCertificateVA;
	byte[] cDateTrns;
	byte[] cHeureTrns;
	byte[] cPisteK;
	byte[] cDepassPuce;
	byte[] cIncidentCam;
	byte[] cCondSaisie;
	byte[] cOptionChoisie;
	byte[] cOptionLibelle;
	byte[] cNumContexte;
	byte[] cCodeRejet;
	byte[] cCAI_Emetteur;
	byte[] cCAI_Auto;
	byte[] cTrnsNum;
	byte[] cNumFile;
	byte[] cUserData1;
	byte[] cUserData2;
	byte[] cNumDossier;
	byte[] cTypeFacture;
	byte[] cAxis;
	byte[] cNumFileV5;

	/**
	 * FFU's 73 bytes bring the total reported by getLength to exactly 512.
	 */
	byte[] FFU;

	public TransactionOut()
	{
		Init();
	}

	/**
	 * Init has to run first because readFromParcel fills existing arrays and never allocates them.
	 */
	private TransactionOut(Parcel in)
	{
		Init();
		readFromParcel(in);
	}

	private void Init()
	{
		cAmount = new byte[AMOUNT_SIZE];
		cCurrencyCode = new byte[CURRENCY_CODE_SIZE];
		cAmount2 = new byte[AMOUNT_SIZE];
		cCurrencyCode2 = new byte[CURRENCY_CODE_SIZE];
		cReponseCode = new byte[ERROR_CODE_SIZE];
		cC3Error = new byte[ERROR_CODE_SIZE];
		cTicketAvailable = new byte[OPERATION_SIZE];
		cPan = new byte[PAN_SIZE];
		cNumAuto = new byte[AUTHORIZATION_NUM_SIZE];
		cSignatureDemande = new byte[1];
		cNumTerm = new byte[TERM_NUM_SIZE];
		cTypeMedia = new byte[OPERATION_SIZE];
		cIso2 = new byte[ISO2_SIZE];
		cCmc7 = new byte[CMC7_SIZE];
		cCardType = new byte[1];
		cSSCarte = new byte[1];
		cTimeLoc = new byte[6];
		cCardEndValidityDate = new byte[END_DATE_VALIDITY_SIZE];
		cCodeService = new byte[3];
		cTypeForcage = new byte[OPERATION_SIZE];
		cTenderIdent = new byte[2];
		cCertificateVA = new byte[13];
		cDateTrns = new byte[6];
		cHeureTrns = new byte[6];
		cPisteK = new byte[1];
		cDepassPuce = new byte[1];
		cIncidentCam = new byte[3];
		cCondSaisie = new byte[3];
		cOptionChoisie = new byte[8];
		cOptionLibelle = new byte[16];
		cNumContexte = new byte[8];
		cCodeRejet = new byte[36];
		cCAI_Emetteur = new byte[28];
		cCAI_Auto = new byte[52];
		cTrnsNum = new byte[4];
		cNumFile = new byte[2];

		cUserData1 = new byte[USER_DATA_SIZE];
		cUserData2 = new byte[USER_DATA_SIZE];
		cNumDossier = new byte[12];
		cTypeFacture = new byte[1];
		cAxis = new byte[1];
		cNumFileV5 = new byte[6];
		FFU = new byte[73];

		// Newly allocated Java arrays already hold zeros, so these stores and the FFU fill leave
		// every array all zero; a getter called before any parcel is read returns only NUL
		// characters.
		cAmount[0] = '\0';
		cNumAuto[0] = '\0';
		cCardEndValidityDate[0] = '\0';
		cCmc7[0] = '\0';
		cIso2[0] = '\0';
		cPan[0] = '\0';
		cCurrencyCode[0] = '\0';
		cC3Error[0] = '\0';
		cNumTerm[0] = '\0';
		cUserData1[0] = '\0';
		Arrays.fill(FFU, (byte) 0);
	}

	/**
	 * Decodes the whole array with the platform default charset and trims nothing, so trailing
	 * zero bytes become NUL characters; for example, cAmount holding "150" followed by nine zeros
	 * yields a 12-character string.
	 */
	private String getData(byte[] tab)
	{
		return new String(tab);
	}

	/**
	 * Each constant's text is four characters, the same width as the ERROR_CODE_SIZE arrays, and
	 * toString returns that text instead of the constant name.
	 */
	public enum ErrorCode
	{
		SUCCESS("0000"), ERROR("0001");

		private String str;

		private ErrorCode(String str)
		{
			this.str = str;
		}

		@Override
		public String toString()
		{
			return str;
		}
	}

	/**
	 * Like the other getters, returns the full fixed-width field through getData, so the result is
	 * always 12 characters here.
	 */
	public String getAmount()
	{
		return getData(cAmount);
	}

	public String getC3Error()
	{
		return getData(cC3Error);
	}

	public String getCurrencyCode()
	{
		return getData(cCurrencyCode);
	}

	public String getTerminalNumber()
	{
		return getData(cNumTerm);
	}

	public String getUserData()
	{
		return getData(cUserData1);
	}

	/**
	 * Yields 73 characters, all NUL unless a read parcel supplied other bytes.
	 */
	public String getFFU()
	{
		return getData(FFU);
	}

	/* Parcelable interface */

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Each array is written with its length in front, in a fixed order that readFromParcel must
	 * consume identically, so adding, removing or moving a field requires the same change in both
	 * methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByteArray(cAmount);
		dest.writeByteArray(cCurrencyCode);
		dest.writeByteArray(cAmount2);
		dest.writeByteArray(cCurrencyCode2);
		dest.writeByteArray(cReponseCode);
		dest.writeByteArray(cC3Error);
		dest.writeByteArray(cTicketAvailable);
		dest.writeByteArray(cPan);
		dest.writeByteArray(cNumAuto);
		dest.writeByteArray(cSignatureDemande);
		dest.writeByteArray(cNumTerm);
		dest.writeByteArray(cTypeMedia);
		dest.writeByteArray(cIso2);
		dest.writeByteArray(cCmc7);
		dest.writeByteArray(cCardType);
		dest.writeByteArray(cSSCarte);
		dest.writeByteArray(cTimeLoc);
		dest.writeByteArray(cCardEndValidityDate);
		dest.writeByteArray(cCodeService);
		dest.writeByteArray(cTypeForcage);
		dest.writeByteArray(cTenderIdent);
		dest.writeByteArray(cCertificateVA);
		dest.writeByteArray(cDateTrns);
		dest.writeByteArray(cHeureTrns);
		dest.writeByteArray(cPisteK);
		dest.writeByteArray(cDepassPuce);
		dest.writeByteArray(cIncidentCam);
		dest.writeByteArray(cCondSaisie);
		dest.writeByteArray(cOptionChoisie);
		dest.writeByteArray(cOptionLibelle);
		dest.writeByteArray(cNumContexte);
		dest.writeByteArray(cCodeRejet);
		dest.writeByteArray(cCAI_Emetteur);
		dest.writeByteArray(cCAI_Auto);
		dest.writeByteArray(cTrnsNum);
		dest.writeByteArray(cNumFile);
		dest.writeByteArray(cUserData1);
		dest.writeByteArray(cUserData2);
		dest.writeByteArray(cNumDossier);
		dest.writeByteArray(cTypeFacture);
		dest.writeByteArray(cAxis);
		dest.writeByteArray(cNumFileV5);
		dest.writeByteArray(FFU);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances; createFromParcel goes
	 * through the private constructor so the arrays exist before reading.
	 */
	public static final Parcelable.Creator<TransactionOut> CREATOR = new Parcelable.Creator<TransactionOut>()
	{
		@Override
		public TransactionOut createFromParcel(Parcel in)
		{
			return new TransactionOut(in);
		}

		@Override
		public TransactionOut[] newArray(int size)
		{
			return new TransactionOut[size];
		}
	};

	/**
	 * Parcel.readByteArray(byte[]) copies into the given array and throws a RuntimeException when
	 * the stored length differs, so an incoming parcel must hold arrays of exactly the sizes set
	 * in Init, in the order writeToParcel uses. Being public, it can also refill an instance that
	 * already holds data.
	 */
	public void readFromParcel(Parcel in)
	{
		in.readByteArray(cAmount);
		in.readByteArray(cCurrencyCode);
		in.readByteArray(cAmount2);
		in.readByteArray(cCurrencyCode2);
		in.readByteArray(cReponseCode);
		in.readByteArray(cC3Error);
		in.readByteArray(cTicketAvailable);
		in.readByteArray(cPan);
		in.readByteArray(cNumAuto);
		in.readByteArray(cSignatureDemande);
		in.readByteArray(cNumTerm);
		in.readByteArray(cTypeMedia);
		in.readByteArray(cIso2);
		in.readByteArray(cCmc7);
		in.readByteArray(cCardType);
		in.readByteArray(cSSCarte);
		in.readByteArray(cTimeLoc);
		in.readByteArray(cCardEndValidityDate);
		in.readByteArray(cCodeService);
		in.readByteArray(cTypeForcage);
		in.readByteArray(cTenderIdent);
		in.readByteArray(cCertificateVA);
		in.readByteArray(cDateTrns);
		in.readByteArray(cHeureTrns);
		in.readByteArray(cPisteK);
		in.readByteArray(cDepassPuce);
		in.readByteArray(cIncidentCam);
		in.readByteArray(cCondSaisie);
		in.readByteArray(cOptionChoisie);
		in.readByteArray(cOptionLibelle);
		in.readByteArray(cNumContexte);
		in.readByteArray(cCodeRejet);
		in.readByteArray(cCAI_Emetteur);
		in.readByteArray(cCAI_Auto);
		in.readByteArray(cTrnsNum);
		in.readByteArray(cNumFile);
		in.readByteArray(cUserData1);
		in.readByteArray(cUserData2);
		in.readByteArray(cNumDossier);
		in.readByteArray(cTypeFacture);
		in.readByteArray(cAxis);
		in.readByteArray(cNumFileV5);
		in.readByteArray(FFU);
	}

	/**
	 * Counts only array contents, not the length prefixes Parcel adds; with the sizes in Init the
	 * sum is 12+3+12+3+4+4+… ending in FFU's 73, which totals 512.
	 */
	public int getLength()
	{
		return cAmount.length + cCurrencyCode.length + cAmount2.length + cCurrencyCode2.length + cReponseCode.length + cC3Error.length + cTicketAvailable.length + cPan.length + cNumAuto.length + cSignatureDemande.length + cNumTerm.length + cTypeMedia.length + cIso2.length + cCmc7.length +
				cCardType.length + cSSCarte.length + cTimeLoc.length + cCardEndValidityDate.length + cCodeService.length + cTypeForcage.length + cTenderIdent.length + cCertificateVA.length + cDateTrns.length + cHeureTrns.length + cPisteK.length + cDepassPuce.length + cIncidentCam.length +
				cCondSaisie.length + cOptionChoisie.length + cOptionLibelle.length + cNumContexte.length + cCodeRejet.length + cCAI_Emetteur.length + cCAI_Auto.length + cTrnsNum.length + cNumFile.length + cUserData1.length + cUserData2.length + cNumDossier.length + cTypeFacture.length + cAxis.length + cNumFileV5.length + FFU.length;
	}

}
