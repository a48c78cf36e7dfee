/*
 * Stores each of the fifty List properties in its own package-private field; every getter returns
 * its field and every setter assigns it, with no checks or side effects. There is no declared
 * constructor, so a new instance starts with Java defaults: false for booleans, 0 for ints and
 * null for Strings. Every field carries @XMLNodeType("attribute").
 */
package test.gen;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

/**
 * Setters may be called in any order, since each touches only its own field. An unset property
 * keeps its default until assigned.
 */
public class ListImpl implements List {
    @Override
    public boolean getAllowDeletion() {
	return allowDeletion;
    }

    @Override
    public void setAllowDeletion(boolean allowDeletion) {
	this.allowDeletion = allowDeletion;
    }

    @Override
    public boolean getAllowMultiResponses() {
	return allowMultiResponses;
    }

    @Override
    public void setAllowMultiResponses(boolean allowMultiResponses) {
	this.allowMultiResponses = allowMultiResponses;
    }

    @Override
    public int getAnonymousPermMask() {
	return anonymousPermMask;
    }

    @Override
    public void setAnonymousPermMask(int anonymousPermMask) {
	this.anonymousPermMask = anonymousPermMask;
    }

    @Override
    public int getAuthor() {
	return author;
    }

    @Override
    public void setAuthor(int author) {
	this.author = author;
    }

    @Override
    public int getBaseType() {
	return baseType;
    }

    @Override
    public void setBaseType(int baseType) {
	this.baseType = baseType;
    }

    @Override
    public String getCreated() {
	return created;
    }

    @Override
    public void setCreated(String created) {
	this.created = created;
    }

    @Override
    public String getDefaultViewUrl() {
	return defaultViewUrl;
    }

    @Override
    public void setDefaultViewUrl(String defaultViewUrl) {
	this.defaultViewUrl = defaultViewUrl;
    }

    @Override
    public String getDescription() {
	return description;
    }

    @Override
    public void setDescription(String description) {
	this.description = description;
    }

    @Override
    public String getDirection() {
	return direction;
    }

    @Override
    public void setDirection(String direction) {
	this.direction = direction;
    }

    @Override
    public String getDocTemplateUrl() {
	return docTemplateUrl;
    }

    @Override
    public void setDocTemplateUrl(String docTemplateUrl) {
	this.docTemplateUrl = docTemplateUrl;
    }

    @Override
    public String getEmailAlias() {
	return emailAlias;
    }

    @Override
    public void setEmailAlias(String emailAlias) {
	this.emailAlias = emailAlias;
    }

    @Override
    public String getEmailInsertsFolder() {
	return emailInsertsFolder;
    }

    @Override
    public void setEmailInsertsFolder(String emailInsertsFolder) {
	this.emailInsertsFolder = emailInsertsFolder;
    }

    @Override
    public boolean getEnableAttachments() {
	return enableAttachments;
    }

    @Override
    public void setEnableAttachments(boolean enableAttachments) {
	this.enableAttachments = enableAttachments;
    }

    @Override
    public boolean getEnableMinorVersion() {
	return enableMinorVersion;
    }

    @Override
    public void setEnableMinorVersion(boolean enableMinorVersion) {
	this.enableMinorVersion = enableMinorVersion;
    }

    @Override
    public boolean getEnableModeration() {
	return enableModeration;
    }

    @Override
    public void setEnableModeration(boolean enableModeration) {
	this.enableModeration = enableModeration;
    }

    @Override
    public boolean getEnableVersioning() {
	return enableVersioning;
    }

    @Override
    public void setEnableVersioning(boolean enableVersioning) {
	this.enableVersioning = enableVersioning;
    }

    @Override
    public String getEventSinkAssembly() {
	return eventSinkAssembly;
    }

    @Override
    public void setEventSinkAssembly(String eventSinkAssembly) {
	this.eventSinkAssembly = eventSinkAssembly;
    }

    @Override
    public String getEventSinkClass() {
	return eventSinkClass;
    }

    @Override
    public void setEventSinkClass(String eventSinkClass) {
	this.eventSinkClass = eventSinkClass;
    }

    @Override
    public String getEventSinkData() {
	return eventSinkData;
    }

    @Override
    public void setEventSinkData(String eventSinkData) {
	this.eventSinkData = eventSinkData;
    }

    @Override
    public String getFeatureId() {
	return featureId;
    }

    @Override
    public void setFeatureId(String featureId) {
	this.featureId = featureId;
    }

    @Override
    public int getFlags() {
	return flags;
    }

    @Override
    public void setFlags(int flags) {
	this.flags = flags;
    }

    @Override
    public boolean getHasUniqueScopes() {
	return hasUniqueScopes;
    }

    @Override
    public void setHasUniqueScopes(boolean hasUniqueScopes) {
	this.hasUniqueScopes = hasUniqueScopes;
    }

    @Override
    public boolean getHidden() {
	return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
	this.hidden = hidden;
    }

    @Override
    public String getID() {
	return iD;
    }

    @Override
    public void setID(String iD) {
	this.iD = iD;
    }

    @Override
    public String getImageUrl() {
	return imageUrl;
    }

    @Override
    public void setImageUrl(String imageUrl) {
	this.imageUrl = imageUrl;
    }

    @Override
    public int getItemCount() {
	return itemCount;
    }

    @Override
    public void setItemCount(int itemCount) {
	this.itemCount = itemCount;
    }

    @Override
    public String getLastDeleted() {
	return lastDeleted;
    }

    @Override
    public void setLastDeleted(String lastDeleted) {
	this.lastDeleted = lastDeleted;
    }

    @Override
    public int getMajorVersionLimit() {
	return majorVersionLimit;
    }

    @Override
    public void setMajorVersionLimit(int majorVersionLimit) {
	this.majorVersionLimit = majorVersionLimit;
    }

    @Override
    public int getMajorWithMinorVersionsLimit() {
	return majorWithMinorVersionsLimit;
    }

    @Override
    public void setMajorWithMinorVersionsLimit(int majorWithMinorVersionsLimit) {
	this.majorWithMinorVersionsLimit = majorWithMinorVersionsLimit;
    }

    @Override
    public String getMobileDefaultViewUrl() {
	return mobileDefaultViewUrl;
    }

    @Override
    public void setMobileDefaultViewUrl(String mobileDefaultViewUrl) {
	this.mobileDefaultViewUrl = mobileDefaultViewUrl;
    }

    @Override
    public String getModified() {
	return modified;
    }

    @Override
    public void setModified(String modified) {
	this.modified = modified;
    }

    @Override
    public boolean getMultipleDataList() {
	return multipleDataList;
    }

    @Override
    public void setMultipleDataList(boolean multipleDataList) {
	this.multipleDataList = multipleDataList;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public void setName(String name) {
	this.name = name;
    }

    @Override
    public boolean getOrdered() {
	return ordered;
    }

    @Override
    public void setOrdered(boolean ordered) {
	this.ordered = ordered;
    }

    @Override
    public int getReadSecurity() {
	return readSecurity;
    }

    @Override
    public void setReadSecurity(int readSecurity) {
	this.readSecurity = readSecurity;
    }

    @Override
    public boolean getRequireCheckout() {
	return requireCheckout;
    }

    @Override
    public void setRequireCheckout(boolean requireCheckout) {
	this.requireCheckout = requireCheckout;
    }

    @Override
    public String getRootFolder() {
	return rootFolder;
    }

    @Override
    public void setRootFolder(String rootFolder) {
	this.rootFolder = rootFolder;
    }

    @Override
    public String getScopeId() {
	return scopeId;
    }

    @Override
    public void setScopeId(String scopeId) {
	this.scopeId = scopeId;
    }

    @Override
    public String getSendToLocation() {
	return sendToLocation;
    }

    @Override
    public void setSendToLocation(String sendToLocation) {
	this.sendToLocation = sendToLocation;
    }

    @Override
    public int getServerTemplate() {
	return serverTemplate;
    }

    @Override
    public void setServerTemplate(int serverTemplate) {
	this.serverTemplate = serverTemplate;
    }

    @Override
    public boolean getShowUser() {
	return showUser;
    }

    @Override
    public void setShowUser(boolean showUser) {
	this.showUser = showUser;
    }

    @Override
    public String getThumbnailSize() {
	return thumbnailSize;
    }

    @Override
    public void setThumbnailSize(String thumbnailSize) {
	this.thumbnailSize = thumbnailSize;
    }

    @Override
    public String getTitle() {
	return title;
    }

    @Override
    public void setTitle(String title) {
	this.title = title;
    }

    @Override
    public int getVersion() {
	return version;
    }

    @Override
    public void setVersion(int version) {
	this.version = version;
    }

    @Override
    public String getWebFullUrl() {
	return webFullUrl;
    }

    @Override
    public void setWebFullUrl(String webFullUrl) {
	this.webFullUrl = webFullUrl;
    }

    @Override
    public String getWebId() {
	return webId;
    }

    @Override
    public void setWebId(String webId) {
	this.webId = webId;
    }

    @Override
    public String getWebImageHeight() {
	return webImageHeight;
    }

    @Override
    public void setWebImageHeight(String webImageHeight) {
	this.webImageHeight = webImageHeight;
    }

    @Override
    public String getWebImageWidth() {
	return webImageWidth;
    }

    @Override
    public void setWebImageWidth(String webImageWidth) {
	this.webImageWidth = webImageWidth;
    }

    @Override
    public String getWorkFlowId() {
	return workFlowId;
    }

    @Override
    public void setWorkFlowId(String workFlowId) {
	this.workFlowId = workFlowId;
    }

    @Override
    public int getWriteSecurity() {
	return writeSecurity;
    }

    @Override
    public void setWriteSecurity(int writeSecurity) {
	this.writeSecurity = writeSecurity;
    }

    /**
     * Every field below has package access, so classes in test.gen can reach it directly. Because
     * the accessors add no logic, direct and accessor use behave the same.
     */
    @XMLNodeType("attribute")
    boolean allowDeletion;
    @XMLNodeType("attribute")
    boolean allowMultiResponses;
    @XMLNodeType("attribute")
    int anonymousPermMask;
    @XMLNodeType("attribute")
    int author;
    @XMLNodeType("attribute")
    int baseType;
    /**
     * created and modified, both Strings, start null and are never filled in automatically.
     */
    @XMLNodeType("attribute")
    String created;
    @XMLNodeType("attribute")
    String defaultViewUrl;
    @XMLNodeType("attribute")
    String description;
    @XMLNodeType("attribute")
    String direction;
    @XMLNodeType("attribute")
    String docTemplateUrl;
    @XMLNodeType("attribute")
    String emailAlias;
    @XMLNodeType("attribute")
    String emailInsertsFolder;
    /**
     * The four boolean enable fields each start false.
     */
    @XMLNodeType("attribute")
    boolean enableAttachments;
    @XMLNodeType("attribute")
    boolean enableMinorVersion;
    @XMLNodeType("attribute")
    boolean enableModeration;
    @XMLNodeType("attribute")
    boolean enableVersioning;
    @XMLNodeType("attribute")
    String eventSinkAssembly;
    @XMLNodeType("attribute")
    String eventSinkClass;
    @XMLNodeType("attribute")
    String eventSinkData;
    @XMLNodeType("attribute")
    String featureId;
    /**
     * flags starts at 0 until setFlags is called.
     */
    @XMLNodeType("attribute")
    int flags;
    @XMLNodeType("attribute")
    boolean hasUniqueScopes;
    @XMLNodeType("attribute")
    boolean hidden;
    /**
     * Spelled iD to match the setter's parameter name; getID and setID read and write it.
     */
    @XMLNodeType("attribute")
    String iD;
    @XMLNodeType("attribute")
    String imageUrl;
    /**
     * itemCount starts at 0 and changes only through setItemCount or direct field access.
     */
    @XMLNodeType("attribute")
    int itemCount;
    @XMLNodeType("attribute")
    String lastDeleted;
    @XMLNodeType("attribute")
    int majorVersionLimit;
    @XMLNodeType("attribute")
    int majorWithMinorVersionsLimit;
    @XMLNodeType("attribute")
    String mobileDefaultViewUrl;
    @XMLNodeType("attribute")
    String modified;
    @XMLNodeType("attribute")
    boolean multipleDataList;
    /**
     * name starts as null, like every String field here.
     */
    @XMLNodeType("attribute")
    String name;
    @XMLNodeType("attribute")
    boolean ordered;
    /**
     * readSecurity starts at 0; no default other than the language default is applied.
     */
    @XMLNodeType("attribute")
    int readSecurity;
    @XMLNodeType("attribute")
    boolean requireCheckout;
    @XMLNodeType("attribute")
    String rootFolder;
    @XMLNodeType("attribute")
    String scopeId;
    @XMLNodeType("attribute")
    String sendToLocation;
    @XMLNodeType("attribute")
    int serverTemplate;
    @XMLNodeType("attribute")
    boolean showUser;
    @XMLNodeType("attribute")
    String thumbnailSize;
    @XMLNodeType("attribute")
    String title;
    /**
     * version starts at 0 and is independent of the two version-limit fields.
     */
    @XMLNodeType("attribute")
    int version;
    @XMLNodeType("attribute")
    String webFullUrl;
    @XMLNodeType("attribute")
    String webId;
    @XMLNodeType("attribute")
    String webImageHeight;
    @XMLNodeType("attribute")
    String webImageWidth;
    @XMLNodeType("attribute")
    String workFlowId;
    /**
     * Last of the fifty annotated fields. A new property needs a field here, an accessor pair
     * above and a matching pair in List.
     */
    @XMLNodeType("attribute")
    int writeSecurity;

}
