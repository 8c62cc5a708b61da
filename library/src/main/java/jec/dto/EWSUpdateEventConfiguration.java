package jec.dto;

/**
 * How an event update treats the attendees (SET_ATTENDEES replaces them, APPEND_ATTENDEES adds
 * to them) and whom it notifies (an EWS SendMeetingInvitationsOrCancellations value such as
 * "SendToNone" or "SendToAllAndSaveCopy").
 */
public class EWSUpdateEventConfiguration {
	public static final int SET_ATTENDEES = 1;
	public static final int APPEND_ATTENDEES = 2;

	/**
	 * Not checked against SET_ATTENDEES or APPEND_ATTENDEES, so any int is stored; both fields are
	 * fixed after construction.
	 */
	private int type;
	private String sendMeetingInvitationsOrCancellations;

	public EWSUpdateEventConfiguration(int type,
			String sendMeetingInvitationsOrCancellations) {
		this.type = type;
		this.sendMeetingInvitationsOrCancellations = sendMeetingInvitationsOrCancellations;
	}

	public int getType() {
		return type;
	}

	public String getSendMeetingInvitationsOrCancellations() {
		return sendMeetingInvitationsOrCancellations;
	}
}
