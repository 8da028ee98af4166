package com.ai.ipu.influxdb;

import com.ai.ipu.influxdb.util.InfluxDBConstance;
import com.influxdb.client.domain.Authorization;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.Organization;
import com.influxdb.client.domain.Permission;
import com.influxdb.client.domain.PermissionResource;
import com.influxdb.client.domain.ResourceMember;
import com.influxdb.client.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

/**
 * Administrative operations on organizations, buckets, authorizations and users. The permission
 * builders make no server calls. The name-based defaults resolve a name by listing everything
 * through the abstract methods.
 */
public interface IInfluxDbAdmin {

	/**
	 * 找到所有org
	 * @return
	 * @throws Exception
	 */
	List<Organization> findOrganizations() throws Exception;

	/**
	 * 根据orgID找到organization
	 * @param orgId
	 * @return
	 * @throws Exception
	 */
	Organization findOrganizationByID(String orgId) throws Exception;

	/**
	 * 根据orgName找到organization
	 * @param org
	 * @return
	 * @throws Exception
	 */
	default Organization findOrganizationByName(String org) throws Exception {

		// Linear scan over every organization. The match is exact and case-sensitive, and the
		// first match wins. Null is returned when nothing matches, so callers must check for null.
		List<Organization> orgs = this.findOrganizations();
		for (int i = 0; i < orgs.size(); i++) {
			Organization organization = orgs.get(i);
			if(organization.getName().equals(org)){
				return organization;
			}
		}
		return null;
	}

	/**
	 * 创建一个organization
	 * @param orgName
	 * @return
	 * @throws Exception
	 */
	Organization createOrganization(String orgName) throws Exception;


	/**
	 * 更新一个organization
	 * @param organization
	 * @return
	 * @throws Exception
	 */
	Organization updateOrganization(Organization organization) throws Exception;

	/**
	 * orgID删除org
	 * @param orgID
	 * @throws Exception
	 */
	void deleteOrganization(String orgID) throws Exception;

	/**
	 * 删除一个org
	 * @param organization
	 * @throws Exception
	 */
	void deleteOrganization(Organization organization) throws Exception;

	/**
	 * 查找某个org的所有成员
	 * @param orgID
	 * @return
	 * @throws Exception
	 */
	List<ResourceMember> getOrganizationMembers(String orgID) throws Exception;

	/**
	 * 查找某个org的所有成员
	 * @param org
	 * @return
	 * @throws Exception
	 */
	default List<ResourceMember> getOrganizationMembersWithName(String org) throws Exception{
		// An unknown organization name yields an empty list, not null or an exception.
		Organization organization = this.findOrganizationByName(org);
		if(organization!=null){
			return this.getOrganizationMembers(organization.getId());
		}else{
			return new ArrayList<>();
		}
	}

	/**
	 * 添加某个org成员
	 * @param userId
	 * @param orgId
	 * @return
	 * @throws Exception
	 */
	ResourceMember addOrganizationMember(String userId, String orgId) throws Exception;

	/**
	 *删除某个org成员
	 * @param userId
	 * @param orgId
	 * @throws Exception
	 */
	void deleteOrganizationMember(String userId, String orgId) throws Exception;

	/**
	 * 找到org中的所有bucket
	 * @param org
	 * @return
	 * @throws Exception
	 */
	List<Bucket> findBucketsByOrgName(String org) throws Exception;

	/**
	 * 根据bucketName找到bucket
	 * @param bucketName
	 * @return
	 * @throws Exception
	 */
	Bucket findBucketByName(String bucketName) throws Exception;

	/**
	 * 创建一个bucket
	 * @param bucket
	 * @return
	 * @throws Exception
	 */
	Bucket createBucket(Bucket bucket) throws Exception;

	/**
	 * Creates a bucket under an organization given by id. createBucketWithName resolves a name to
	 * this id first.
	 */
	Bucket createBucket(String orgId, String bucket) throws Exception;

	/**
	 * 根据bucketName创建bucket
	 * @param org
	 * @param bucket
	 * @return
	 * @throws Exception
	 */
	default Bucket createBucketWithName(String org, String bucket) throws Exception{
		// The organization is created when the name is not found, so a mistyped name produces a
		// new organization and the bucket lands there.
		Organization organization = this.findOrganizationByName(org);
		if(organization==null){
			organization = this.createOrganization(org);
		}
		return this.createBucket(organization.getId(),bucket);
	}

	/**
	 * 更新bucket
	 * @param bucket
	 * @return
	 * @throws Exception
	 */
	Bucket updateBucket(Bucket bucket) throws Exception;

	/**
	 * 删除一个bucket
	 * @param bucketID
	 * @throws Exception
	 */
	void deleteBucket(String bucketID) throws Exception;

	/**
	 * 找到一个org的所有权限
	 * @param orgID
	 * @return
	 * @throws Exception
	 */
	List<Authorization> findAuthorizationsByOrgId(String orgID) throws Exception;

	/**
	 * 找到某个可以操作org的用户权限
	 * @param username
	 * @return
	 * @throws Exception
	 */
	List<Authorization> findAuthorizationsByUserName(String username) throws Exception;

	/**
	 * 创建一个权限
	 * @param authorization
	 * @return
	 * @throws Exception
	 */
	Authorization createAuthorization(Authorization authorization) throws Exception;

	/**
	 * 根据orgID创建一个authorization
	 * @param orgID
	 * @param permissions
	 * @return
	 * @throws Exception
	 */
	Authorization createAuthorization(String orgID, List<Permission> permissions) throws Exception;

	/**
	 * orgId默认为null代表所有org权限
	 * 生成一个所有org操作权限
	 * @return
	 * @param orgId
	 * @param permissionType
	 * @throws Exception
	 */
	default List<Permission> createOrgPermission(String orgId, InfluxDBConstance.PermissionType permissionType) throws Exception{
		// A blank orgId leaves both orgID and id unset, which makes the permission cover all
		// organizations. Otherwise orgId is set as both the owning org and the resource id.
		PermissionResource permissionResource = new PermissionResource();
		permissionResource.setType(PermissionResource.TYPE_ORGS);
		if(!StringUtil.isBlank(orgId)) {
			permissionResource.setOrgID(orgId);
			permissionResource.setId(orgId);
		}

		// ALL expands to two entries, READ then WRITE; any other type becomes one entry. Both
		// entries share the same PermissionResource instance, so changing it later changes both.
		List<Permission> permissions = new ArrayList<>();
		if(InfluxDBConstance.PermissionType.ALL.equals(permissionType)){
			Permission readOrg = new Permission();
			readOrg.setResource(permissionResource);
			readOrg.setAction(Permission.ActionEnum.READ);
			permissions.add(readOrg);
			Permission writeOrg = new Permission();
			writeOrg.setResource(permissionResource);
			writeOrg.setAction(Permission.ActionEnum.WRITE);
			permissions.add(writeOrg);
		}else{
			Permission permissionOrg = new Permission();
			permissionOrg.setResource(permissionResource);
			// The action is looked up by the type's string value, so every non-ALL PermissionType
			// value must match an action value of the client's ActionEnum.
			permissionOrg.setAction(Permission.ActionEnum.fromValue(permissionType.getValue()));
			permissions.add(permissionOrg);
		}

		return permissions;
	}

	/**
	 * bucketID默认null代表orgID下的所有bucket权限
	 * 生成一个orgID下的所有bucket操作权限
	 * @param orgId
	 * @param bucketId
	 * @param permissionType
	 * @return
	 */
	default List<Permission> createBucketPermission(String orgId, String bucketId, InfluxDBConstance.PermissionType permissionType){
		PermissionResource permissionResource = new PermissionResource();
		permissionResource.setType(PermissionResource.TYPE_BUCKETS);
		// Unlike the organization and dashboard builders, orgID is set as passed even when blank.
		// A blank bucketId leaves id unset, so the permission covers every bucket of that
		// organization.
		permissionResource.setOrgID(orgId);
		if(!StringUtil.isBlank(bucketId)){
			permissionResource.setId(bucketId);
		}

		List<Permission> permissions = new ArrayList<>();
		if(InfluxDBConstance.PermissionType.ALL.equals(permissionType)){
			Permission readBucket = new Permission();
			readBucket.setResource(permissionResource);
			readBucket.setAction(Permission.ActionEnum.READ);
			permissions.add(readBucket);
			Permission writeBucket = new Permission();
			writeBucket.setResource(permissionResource);
			writeBucket.setAction(Permission.ActionEnum.WRITE);
			permissions.add(writeBucket);
		}else{
			Permission permissionBucket = new Permission();
			permissionBucket.setResource(permissionResource);
			permissionBucket.setAction(Permission.ActionEnum.fromValue(permissionType.getValue()));
			permissions.add(permissionBucket);
		}
		return permissions;
	}

	/**
	 * userId默认null代表orgID下的所有dashboard权限
	 * 生成一个dashboard操作权限
	 * @param orgId
	 * @param userId
	 * @param permissionType
	 * @return
	 */
	default List<Permission> createDashboardPermission(String orgId, String userId, InfluxDBConstance.PermissionType permissionType){
		// A blank orgId or a blank userId leaves its field unset; with both blank the resource
		// names no organization and no id. userId goes into the resource id field.
		PermissionResource permissionResource = new PermissionResource();
		permissionResource.setType(PermissionResource.TYPE_DASHBOARDS);
		if(!StringUtil.isBlank(orgId)){
			permissionResource.setOrgID(orgId);
		}
		if(!StringUtil.isBlank(userId)){
			permissionResource.setId(userId);
		}

		List<Permission> permissions = new ArrayList<>();
		if(InfluxDBConstance.PermissionType.ALL.equals(permissionType)){
			Permission readDashboard = new Permission();
			readDashboard.setResource(permissionResource);
			readDashboard.setAction(Permission.ActionEnum.READ);
			permissions.add(readDashboard);
			Permission writeDashboard = new Permission();
			writeDashboard.setResource(permissionResource);
			writeDashboard.setAction(Permission.ActionEnum.WRITE);
			permissions.add(writeDashboard);
		}else{
			Permission permissionDashboard = new Permission();
			permissionDashboard.setResource(permissionResource);
			permissionDashboard.setAction(Permission.ActionEnum.fromValue(permissionType.getValue()));
			permissions.add(permissionDashboard);
		}

		return permissions;
	}

	/**
	 * 根据orgName创建org权限
	 * @param org
	 * @param permissions
	 * @return
	 * @throws Exception
	 */
	default Authorization createAuthorizationWithName(String org, List<Permission> permissions) throws Exception {
		// Same find-or-create as createBucketWithName: an unknown name creates a new organization
		// before the authorization is made on it.
		Organization organization = this.findOrganizationByName(org);
		if(organization==null){
			organization = this.createOrganization(org);
		}
		return this.createAuthorization(organization.getId(),permissions);
	}

	/**
	 * 更新一个权限
	 * @param authorization
	 * @return
	 * @throws Exception
	 */
	Authorization updateAuthorization(Authorization authorization) throws Exception;

	/**
	 * 根据权限ID删除一个权限
	 * @param authorizationId
	 * @throws Exception
	 */
	void deleteAuthorization(String authorizationId) throws Exception;

	/**
	 * 找到所有用户
	 * @return
	 * @throws Exception
	 */
	List<User> findUsers() throws Exception;


	/**
	 * 根据userId找到用户
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	User findUser(String userId) throws Exception;

	/**
	 * 获取一个User
	 * @param username
	 * @return
	 * @throws Exception
	 */
	default User findUserWithName(String username) throws Exception {
		// Same linear exact-match scan as findOrganizationByName; null means no user has that
		// name.
		List<User> users = this.findUsers();
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if(user.getName().equals(username)){
				return user;
			}
		}
		return null;
	}

	/**
	 * 创建一个用户
	 * @param user
	 * @return
	 * @throws Exception
	 */
	User createUser(User user) throws Exception;

	/**
	 * 创建一个用户
	 * @param username
	 * @return
	 * @throws Exception
	 */
	User createUser(String username) throws Exception;

	/**
	 * 更新密码
	 * @param user
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 * @throws Exception
	 */
	User updateUserPassword(User user, String oldPassword, String newPassword) throws Exception;

	/**
	 * 删除用户
	 * @param userId
	 * @throws Exception
	 */
	void deleteUser(String userId) throws Exception;

}
