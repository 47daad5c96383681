/*
 * Holds the name, record type and record class shared by DNS questions and records, built either
 * from wire data or from field values. write emits the same three fields in the order the stream
 * constructor reads them: name, two-byte type, two-byte class.
 */
package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * This class represents a DNS entity: a question or a record.
 */
class DNSEntry {

	/**
	 * Construct a DNSEntity from the byte data.
	 * @param aStream
	 */
	public DNSEntry(DNSMessageInputStream aStream) {
		super();
		this.fName = aStream.readName();
		this.fRecordType = MDNSRecordType.typeForIndex(aStream.readUnsignedShort());

		// The unique flag comes from the raw class value, so that value is kept in a local and
		// passed both to classForIndex and to isUnique.
		int theRecordClassIndex = aStream.readUnsignedShort();

		this.fRecordClass = MDNSRecordClass.classForIndex(theRecordClassIndex);
		this.fUniqueFlag = fRecordClass.isUnique(theRecordClassIndex);
	}

	/**
	 * @return the name of this entry
	 */
	public final String getName() {
		return this.fName;
	}

	public final MDNSRecordType getRecordType() {
		return this.fRecordType;
	}

	public final MDNSRecordClass getRecordClass() {
		return this.fRecordClass;
	}

	public final boolean isUnique() {
		return fUniqueFlag;
	}

	public void write(DNSMessageOutputStream aStream) {

		// A null stream writes nothing rather than throwing.
		if (aStream == null) {
			return;
		}

		// The name goes through the stream's compression table, so a suffix already written in the
		// same message becomes a pointer.
		aStream.writeName(getName());
		aStream.writeShort(getRecordType().getIndex());
		aStream.writeShort(getRecordClass().getIndex());
	}

	/**
	 * Construct a DNSEntity from fields.
	 * @param aName
	 * @param aRecordType
	 * @param aRecordClass
	 * @param anUniqueFlag
	 */
	DNSEntry(String aName, MDNSRecordType aRecordType, MDNSRecordClass aRecordClass, boolean anUniqueFlag) {
		super();

		// Null arguments become an empty name, TYPE_IGNORE and CLASS_UNKNOWN, so getters and write
		// never see null.
		this.fName = (aName != null ? aName : "");
		this.fRecordType = (aRecordType != null ? aRecordType : MDNSRecordType.TYPE_IGNORE);
		this.fRecordClass = (aRecordClass != null ? aRecordClass : MDNSRecordClass.CLASS_UNKNOWN);
		this.fUniqueFlag = anUniqueFlag;
	}

	/**
	 * Field fUniqueFlag.
	 */
	private final boolean fUniqueFlag;

	/**
	 * Field fName.
	 */
	private final String fName;

	/**
	 * Field fRecordType.
	 */
	private final MDNSRecordType fRecordType;

	/**
	 * Field fRecordClass.
	 */
	private final MDNSRecordClass fRecordClass;
}
