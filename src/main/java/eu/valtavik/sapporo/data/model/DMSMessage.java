package eu.valtavik.sapporo.data.model;

/**
 * Represents a DMS message with its delay in minutes
 */
public class DMSMessage
{
	private int minutes;
	private String message;

	public DMSMessage(final int minutes, final String message)
	{
		// Fields are set only here; the class has no accessors.
		this.minutes = minutes;
		this.message = message;
	}
}
