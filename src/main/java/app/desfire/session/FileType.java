/*
 * File kinds a DESFire application can hold, each tagged with a byte code.
 */
package app.desfire.session;

public enum FileType
{
	DataStandard    ((byte)0),
	DataBackup      ((byte)1),
	Value           ((byte)2),
	RecordLinear    ((byte)3),
	RecordCyclic    ((byte)4),
	TransactionMac  ((byte)5);

	FileType(byte b)
	{}
}
