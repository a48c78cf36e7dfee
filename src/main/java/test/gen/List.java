/*
 * Declares fifty property pairs, each a getter and a setter over one boolean, int or String value,
 * in alphabetical order of property name. Boolean getters use the get prefix. ListImpl in this
 * package implements it.
 */
package test.gen;

/**
 * Inside package test.gen the simple name List resolves to this interface, so code here that needs
 * java.util.List must use the full name or an explicit import.
 */
public interface List {
	/**
	 * The interface states no range or null rules for any property; ListImpl accepts every value
	 * it is given.
	 */
	public boolean getAllowDeletion();

	public void setAllowDeletion(boolean allowDeletion);

	public boolean getAllowMultiResponses();

	public void setAllowMultiResponses(boolean allowMultiResponses);

	/**
	 * Declared as a plain int, so combining or testing parts of the value is left to callers; no
	 * helper for that is part of this contract.
	 */
	public int getAnonymousPermMask();

	public void setAnonymousPermMask(int anonymousPermMask);

	public int getAuthor();

	public void setAuthor(int author);

	public int getBaseType();

	public void setBaseType(int baseType);

	/**
	 * created and modified travel as String, so no date type or format is enforced by this
	 * contract.
	 */
	public String getCreated();

	public void setCreated(String created);

	public String getDefaultViewUrl();

	public void setDefaultViewUrl(String defaultViewUrl);

	public String getDescription();

	public void setDescription(String description);

	public String getDirection();

	public void setDirection(String direction);

	public String getDocTemplateUrl();

	public void setDocTemplateUrl(String docTemplateUrl);

	public String getEmailAlias();

	public void setEmailAlias(String emailAlias);

	public String getEmailInsertsFolder();

	public void setEmailInsertsFolder(String emailInsertsFolder);

	public boolean getEnableAttachments();

	public void setEnableAttachments(boolean enableAttachments);

	public boolean getEnableMinorVersion();

	public void setEnableMinorVersion(boolean enableMinorVersion);

	public boolean getEnableModeration();

	public void setEnableModeration(boolean enableModeration);

	public boolean getEnableVersioning();

	public void setEnableVersioning(boolean enableVersioning);

	public String getEventSinkAssembly();

	public void setEventSinkAssembly(String eventSinkAssembly);

	public String getEventSinkClass();

	public void setEventSinkClass(String eventSinkClass);

	public String getEventSinkData();

	public void setEventSinkData(String eventSinkData);

	public String getFeatureId();

	public void setFeatureId(String featureId);

	public int getFlags();

	public void setFlags(int flags);

	public boolean getHasUniqueScopes();

	public void setHasUniqueScopes(boolean hasUniqueScopes);

	public boolean getHidden();

	public void setHidden(boolean hidden);

	/**
	 * The getter and setter use ID while the ListImpl field behind them is spelled iD, so renaming
	 * either side means checking the other.
	 */
	public String getID();

	public void setID(String iD);

	public String getImageUrl();

	public void setImageUrl(String imageUrl);

	/**
	 * itemCount is a stored int set by the caller, not derived from any collection held by the
	 * implementation.
	 */
	public int getItemCount();

	public void setItemCount(int itemCount);

	public String getLastDeleted();

	public void setLastDeleted(String lastDeleted);

	/**
	 * The version limits are plain ints with no stated range, so zero or negative values pass
	 * through as given.
	 */
	public int getMajorVersionLimit();

	public void setMajorVersionLimit(int majorVersionLimit);

	public int getMajorWithMinorVersionsLimit();

	public void setMajorWithMinorVersionsLimit(int majorWithMinorVersionsLimit);

	public String getMobileDefaultViewUrl();

	public void setMobileDefaultViewUrl(String mobileDefaultViewUrl);

	public String getModified();

	public void setModified(String modified);

	public boolean getMultipleDataList();

	public void setMultipleDataList(boolean multipleDataList);

	public String getName();

	public void setName(String name);

	public boolean getOrdered();

	public void setOrdered(boolean ordered);

	public int getReadSecurity();

	public void setReadSecurity(int readSecurity);

	public boolean getRequireCheckout();

	public void setRequireCheckout(boolean requireCheckout);

	public String getRootFolder();

	public void setRootFolder(String rootFolder);

	public String getScopeId();

	public void setScopeId(String scopeId);

	public String getSendToLocation();

	public void setSendToLocation(String sendToLocation);

	public int getServerTemplate();

	public void setServerTemplate(int serverTemplate);

	public boolean getShowUser();

	public void setShowUser(boolean showUser);

	public String getThumbnailSize();

	public void setThumbnailSize(String thumbnailSize);

	public String getTitle();

	public void setTitle(String title);

	public int getVersion();

	public void setVersion(int version);

	public String getWebFullUrl();

	public void setWebFullUrl(String webFullUrl);

	public String getWebId();

	public void setWebId(String webId);

	/**
	 * Image height and width are Strings, not ints, so numeric checks or conversions fall to the
	 * caller.
	 */
	public String getWebImageHeight();

	public void setWebImageHeight(String webImageHeight);

	public String getWebImageWidth();

	public void setWebImageWidth(String webImageWidth);

	public String getWorkFlowId();

	public void setWorkFlowId(String workFlowId);

	public int getWriteSecurity();

	public void setWriteSecurity(int writeSecurity);
}
