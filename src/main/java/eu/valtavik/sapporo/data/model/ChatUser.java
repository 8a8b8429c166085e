/*
 * Holds a chat participant as read from JSON, with name, alias and group-admin flag. It also
 * supplies the @-mention strings that are offered for autocomplete.
 */
package eu.valtavik.sapporo.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a user inside a chat
 */
public class ChatUser
{
	private long id;
	private String name;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	@SerializedName("chat_alias")
	private String chatAlias;
	@SerializedName("is_group_admin")
	private Boolean isGroupAdmin;

	@SerializedName("is_in_data_controller_company")
	private boolean isInDataControllerCompany;

	/**
	 * Copies only the id and name from the user; the alias and admin fields stay unset.
	 */
	public ChatUser(final User u)
	{
		id = u.getId();
		name = u.getName();
	}

	public String getName()
	{
		return name == null ? "" : name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return this.id;
	}

	public void setId(final long id)
	{
		this.id = id;
	}

	public String getFirstName()
	{
		return this.firstName;
	}

	public String getLastName()
	{
		return this.lastName;
	}

	public String getChatAlias()
	{
		return this.chatAlias;
	}

	public boolean isGroupAdmin()
	{
		// A missing admin flag counts as not admin.
		return this.isGroupAdmin != null ? this.isGroupAdmin : false;
	}

	public boolean isInDataControllerCompany()
	{
		return this.isInDataControllerCompany;
	}

	public void fillChatAutocompletesTo(final List<String> list)
	{
		list.add("@" + getName());

		// Adds the alias only when it is set and differs from the name. For example, name "Ann"
		// with alias "annie" gives "@Ann" and "@annie".
		if (chatAlias != null && !chatAlias.isEmpty() && !chatAlias.equals(name))
		{
			list.add("@" + chatAlias);
		}
	}
}
