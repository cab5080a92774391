/*
 * Holds the credentials and scope of one OpenStack controller login, filled in through a builder
 * that writes straight into the wrapped instance. builder() starts a fresh object, while
 * toBuilder() edits the existing one in place. OSClientManager.getOSClient uses toBuilder() to
 * store the project, project id and cache id on the caller's own login.
 */
package com.obviro.openstack.client;

/*
 * OSLoginInfo
 * Login information for an OpenStack controller
 */
public class OSLoginInfo {
    private String url;

    private String cacheId;
    private String user;
    private String password;
    private String projectId;
    private String project;
    private String domain;
    private String version;
	 private String controllerId;
	 
	 public String getCacheId() { return this.cacheId; }
	 public String getControllerId() { return this.controllerId; }
    public String getDomain() { return domain; }
    public String getPassword() {
        return password;
    }
    public String getProject() {
        return project;
    }
	 public String getProjectId() { return projectId; }
    public String getUrl() {
        return url;
    }
	 public String getUser() { return user; }
	 public String getVersion() { return version; }
	 
	 /**
	  * Keys the access cache. For example, controller c1, user u1, no domain and project admin
	  * give c1|u1|null|admin, because String.format prints null as null. getOSClient then appends
	  * |PUBLIC to this key.
	  */
	 public String getKey() { 
		 return String.format("%s|%s|%s|%s", this.controllerId, this.user, this.domain, this.project);
	 }

	 public OSLoginInfoBuilder toBuilder() {
		 return new OSLoginInfoBuilder(this);
	 }

	 public static OSLoginInfoBuilder builder() {
		 return new OSLoginInfoBuilder();
	 }
	 
	 public static class OSLoginInfoBuilder {
		 private OSLoginInfo login;
		 
		 public OSLoginInfoBuilder() {
			 this.login = new OSLoginInfo();
			 // Default when keystoneVersion is never called. getOSClient treats any value other
			 // than v3 as v2.0.
			 this.login.version = "v2.0";	// Default Version 2
		 }

		 public OSLoginInfoBuilder(OSLoginInfo login) {
			 this.login = login;
		 }

		 public OSLoginInfoBuilder cacheId(String cacheId) {
			 login.cacheId = cacheId;
			 return this;
		 }

		 public OSLoginInfoBuilder domain(String domain) {
			 login.domain = domain;
			 return this;
		 }

		 public OSLoginInfoBuilder keystoneVersion(String version) {
			 login.version = version;
			 return this;
		 }

		 public OSLoginInfoBuilder password(String password) {
			 login.password = password;
			 return this;
		 }

		 public OSLoginInfoBuilder project(String project) {
			 login.project = project;
			 return this;
		 }
		 
		 public OSLoginInfoBuilder projectId(String id) {
			 login.projectId = id;
			 return this;
		 }
		 
		 public OSLoginInfoBuilder url(String url) {
			 login.url = url;
			 return this;
		 }

		 public OSLoginInfoBuilder user(String user) {
			 login.user = user;
			 return this;
		 }
		 
		 public OSLoginInfoBuilder controllerId(String oid) {
			 login.controllerId = oid;
			 return this;
		 }
		
		 /**
		  * Returns the very instance the builder has been mutating, so builder calls made after
		  * build still change it.
		  */
		 public OSLoginInfo build() {
			 return this.login;
		 }
		
	 }
}
