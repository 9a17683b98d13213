// Stand-in for the phone network's MMS side: MicroEmulator's Connector opens "mms://..." with this class; it writes
// to the outbox like the SMS stand-in it extends.
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
