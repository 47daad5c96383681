/*
 * Parses a received DNS packet into its header, questions and records, and builds outgoing queries
 * from a header plus added questions. Parsing reads one shared input stream in wire order: header,
 * questions, then all records, because compression pointers refer back to names already read from
 * that stream. Serialization writes only the header and questions. Lists that were never filled
 * stay null, so getQuestions and getAllAnswers can return null.
 */
package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import java.net.DatagramPacket;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class DNSMessage {

	public DNSMessage(DatagramPacket aPacket) {
		super();

		// A packet counts as multicast when it came from the mDNS port; the address is not
		// checked.
		this.fMulticastFlag = aPacket.getPort() == MDNSConstants.kMDNS_PORT;

		DNSMessageInputStream theStream = new DNSMessageInputStream(aPacket.getData(), aPacket.getLength());

		// The twelve-byte header is six big-endian unsigned shorts: identifier, flags and four
		// section counts.
		this.fIdentifier = theStream.readUnsignedShort();
		this.fFlags = theStream.readUnsignedShort();

		int theQuestionsCount = theStream.readUnsignedShort();
		int theAnswersCount = theStream.readUnsignedShort();
		int theAuthoritiesCount = theStream.readUnsignedShort();
		int theAdditionalsCount = theStream.readUnsignedShort();

		// read the questions first
		if (theQuestionsCount > 0) {
			this.fQuestions = new LinkedList<DNSQuestion>();
			// The counts come from the packet, so each loop also stops when the data runs out; a
			// truncated packet yields fewer entries than it announces.
			for (int i = 0; (i < theQuestionsCount) && (theStream.available() > 0); i++) {
				DNSQuestion theQuestion = new DNSQuestion(theStream);
				this.fQuestions.add(theQuestion);
			}
		}

		// and the answers too please
		int theTotalAnswersCount = theAnswersCount + theAuthoritiesCount + theAdditionalsCount;
		// Authority and additional records are merged after the answers into one list, so callers
		// cannot tell the sections apart.
		if (theTotalAnswersCount > 0) {
			this.fAnswers = new LinkedList<DNSRecord>();
			for (int i = 0; (i < theTotalAnswersCount) && (theStream.available() > 0); i++) {
				DNSRecord theRecord = new DNSRecord(theStream);
				this.fAnswers.add(theRecord);
			}
		}
	}

	/**
	 * Construct a DNSMessage with the specified flags and identifier.
	 * @param aFlags The message flags.
	 * @param anIdentifier The message identifier.
	 */
	public DNSMessage(int aFlags, int anIdentifier) {
		this(aFlags, true, anIdentifier);
	}

	/**
	 * Construct a DNSMessage.
	 * @param aFlags The message flags.
	 * @param isMulticast A flag to use multicast or not.
	 * @param anIdentifier The message identifier.
	 */
	public DNSMessage(int aFlags, boolean isMulticast, int anIdentifier) {
		super();

		this.fIdentifier = anIdentifier;
		this.fFlags = aFlags;
		this.fMulticastFlag = isMulticast;
	}

	public final Collection<? extends DNSQuestion> getQuestions() {
		return this.fQuestions;
	}

	public final Collection<? extends DNSRecord> getAllAnswers() {
		return this.fAnswers;
	}

	public final boolean isMulticast() {
		return this.fMulticastFlag;
	}

	public final int getIdentifier() {
		return this.fIdentifier;
	}

	public final int getFlags() {
		return this.fFlags;
	}

	public byte[] getData() {
		// The stream starts at offset zero, so compression pointers written by the questions count
		// the twelve header bytes.
		DNSMessageOutputStream theStream = new DNSMessageOutputStream(1460);
		theStream.writeShort(getIdentifier());
		theStream.writeShort(getFlags());

		// The answer, authority and additional counts are written as zero because only questions
		// follow.
		theStream.writeShort(this.fQuestions != null ? this.fQuestions.size() : 0);
		theStream.writeShort(0);
		theStream.writeShort(0);
		theStream.writeShort(0);

		// Question
		if (this.fQuestions != null) {
			for (DNSQuestion theQuestion : this.fQuestions) {
				theQuestion.write(theStream);
			}
		}

		// Answers are not written

		return theStream.toByteArray();
	}

	/**
	 * A null name is ignored, and the question list is created on first use.
	 */
	public void addQuestion(String aName, MDNSRecordType aRecordType, MDNSRecordClass aRecordClass, boolean anUniqueFlag) {
		if (aName != null) {
			DNSQuestion theQuestion = new DNSQuestion(aName, aRecordType, aRecordClass, anUniqueFlag);
			if (this.fQuestions == null) {
				this.fQuestions = new LinkedList<DNSQuestion>();
			}
			this.fQuestions.add(theQuestion);
		}
	}

	/**
	 * Field fQuestions.
	 */
	private List<DNSQuestion> fQuestions = null;

	/**
	 * Field fAnswers.
	 */
	private List<DNSRecord> fAnswers;

	/**
	 * Field fIdentifier.
	 */
	private final int fIdentifier;

	/**
	 * Field fFlags.
	 */
	private final int fFlags;

	/**
	 * Field fMulticastFlag.
	 */
	private final boolean fMulticastFlag;
}
