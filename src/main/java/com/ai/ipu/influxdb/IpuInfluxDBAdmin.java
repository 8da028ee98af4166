/*
 * Exposes InfluxDB administration as thin pass-throughs to the client's sub-APIs: organizations
 * and their members, buckets, authorizations and users. Each call first obtains a client from
 * InfluxDBFactory under the fixed connection name "admin", passing the optional param map, and
 * then asks that client for the sub-API it needs. Apart from param, no state is kept between
 * calls, so the methods can be called in any order. Library results and exceptions reach the
 * caller unchanged, except where createBucket reorders its arguments and updateUserPassword
 * returns its input.
 */
package com.ai.ipu.influxdb;

import com.ai.ipu.data.JMap;
import com.influxdb.client.AuthorizationsApi;
import com.influxdb.client.BucketsApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.OrganizationsApi;
import com.influxdb.client.UsersApi;
import com.influxdb.client.domain.Authorization;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.Organization;
import com.influxdb.client.domain.Permission;
import com.influxdb.client.domain.ResourceMember;
import com.influxdb.client.domain.User;

import java.util.List;

public class IpuInfluxDBAdmin implements IInfluxDbAdmin {

	// 参数
	JMap param = null;

	/**
	 * Leaves param null for every client lookup.
	 */
	public IpuInfluxDBAdmin() {
	}

	/**
	 * param is forwarded to the factory on every admin client lookup.
	 */
	public IpuInfluxDBAdmin(JMap param) {
		this.param = param;
	}

	/**
	 * Organizations
	 */
	@Override
	public List<Organization> findOrganizations() throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		return orgApi.findOrganizations();
	}

	/**
	 * Looks the organization up by its id, not by its name.
	 */
	@Override
	public Organization findOrganizationByID(String orgId) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		return orgApi.findOrganizationByID(orgId);
	}

	@Override
	public Organization createOrganization(String org) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		return orgApi.createOrganization(org);
	}

	@Override
	public Organization updateOrganization(Organization org) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		return orgApi.updateOrganization(org);
	}

	@Override
	public void deleteOrganization(String orgId) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		orgApi.deleteOrganization(orgId);
	}

	/**
	 * Overload that takes the domain object instead of an id.
	 */
	@Override
	public void deleteOrganization(Organization org) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		orgApi.deleteOrganization(org);
	}

	@Override
	public List<ResourceMember> getOrganizationMembers(String orgId) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		return orgApi.getMembers(orgId);
	}

	/**
	 * Arguments are the user id first and then the org id, in the same order as the library call.
	 */
	@Override
	public ResourceMember addOrganizationMember(String userId, String orgId) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		return orgApi.addMember(userId, orgId);
	}

	@Override
	public void deleteOrganizationMember(String userId, String orgId) throws Exception {
		OrganizationsApi orgApi = takeAdminClient().getOrganizationsApi();
		orgApi.deleteMember(userId, orgId);
	}

	/**
	 * Buckets
	 */
	@Override
	public List<Bucket> findBucketsByOrgName(String org) throws Exception {
		// Filters buckets by organization name, not by id.
		BucketsApi bucketApi = takeAdminClient().getBucketsApi();
		return bucketApi.findBucketsByOrgName(org);
	}

	@Override
	public Bucket findBucketByName(String bucket) throws Exception {
		BucketsApi bucketApi = takeAdminClient().getBucketsApi();
		return bucketApi.findBucketByName(bucket);
	}

	/**
	 * The interface takes orgId first, but the library expects the bucket name first, so the
	 * arguments are swapped here; swapping them back would create a bucket named after the org id.
	 */
	@Override
	public Bucket createBucket(String orgId, String bucket) throws Exception {
		BucketsApi bucketApi = takeAdminClient().getBucketsApi();
		return bucketApi.createBucket(bucket, orgId);
	}

	/**
	 * Creates a bucket from a fully built Bucket object, which can carry more settings than a bare
	 * name.
	 */
	@Override
	public Bucket createBucket(Bucket bucket) throws Exception {
		BucketsApi bucketApi = takeAdminClient().getBucketsApi();
		return bucketApi.createBucket(bucket);
	}

	@Override
	public Bucket updateBucket(Bucket bucket) throws Exception {
		BucketsApi bucketApi = takeAdminClient().getBucketsApi();
		return bucketApi.updateBucket(bucket);
	}

	/**
	 * Deletes by bucket id, not by name.
	 */
	@Override
	public void deleteBucket(String bucketId) throws Exception {
		BucketsApi bucketApi = takeAdminClient().getBucketsApi();
		bucketApi.deleteBucket(bucketId);
	}
	/**
	 * Authorizations
	 */
	@Override
	public List<Authorization> findAuthorizationsByOrgId(String orgId) throws Exception {
		// Lists the authorizations that belong to one organization id.
		AuthorizationsApi authorizationsApi = takeAdminClient().getAuthorizationsApi();
		return authorizationsApi.findAuthorizationsByOrgID(orgId);
	}

	@Override
	public List<Authorization> findAuthorizationsByUserName(String username) throws Exception {
		// Lists authorizations by user name rather than by user id.
		AuthorizationsApi authorizationsApi = takeAdminClient().getAuthorizationsApi();
		return authorizationsApi.findAuthorizationsByUserName(username);
	}

	@Override
	public Authorization createAuthorization(Authorization authorization) throws Exception {
		AuthorizationsApi authorizationsApi = takeAdminClient().getAuthorizationsApi();
		return authorizationsApi.createAuthorization(authorization);
	}

	/**
	 * Creates an authorization for orgId that carries exactly the permissions in the list.
	 */
	@Override
	public Authorization createAuthorization(String orgId, List<Permission> permissions) throws Exception {
		AuthorizationsApi authorizationsApi = takeAdminClient().getAuthorizationsApi();
		return authorizationsApi.createAuthorization(orgId, permissions);
	}

	@Override
	public Authorization updateAuthorization(Authorization authorization) throws Exception {
		AuthorizationsApi authorizationsApi = takeAdminClient().getAuthorizationsApi();
		return authorizationsApi.updateAuthorization(authorization);
	}

	@Override
	public void deleteAuthorization(String authId) throws Exception {
		AuthorizationsApi authorizationsApi = takeAdminClient().getAuthorizationsApi();
		authorizationsApi.deleteAuthorization(authId);
	}

	/**
	 * Users
	 */
	@Override
	public List<User> findUsers() throws Exception {
		UsersApi userApi = takeAdminClient().getUsersApi();
		return userApi.findUsers();
	}

	@Override
	public User findUser(String userId) throws Exception {
		UsersApi userApi = takeAdminClient().getUsersApi();
		return userApi.findUserByID(userId);
	}

	@Override
	public User createUser(User user) throws Exception {
		UsersApi userApi = takeAdminClient().getUsersApi();
		return userApi.createUser(user);
	}

	@Override
	public User createUser(String username) throws Exception {
		UsersApi userApi = takeAdminClient().getUsersApi();
		return userApi.createUser(username);
	}

	@Override
	public User updateUserPassword(User user, String oldPassword, String newPassword) throws Exception {
		UsersApi userApi = takeAdminClient().getUsersApi();
		userApi.updateUserPassword(user, oldPassword, newPassword);
		return user;
	}

	/**
	 * Deletes by user id.
	 */
	@Override
	public void deleteUser(String userId) throws Exception {
		UsersApi userApi = takeAdminClient().getUsersApi();
		userApi.deleteUser(userId);
	}

	/**
	 * 获取InfluxDb客户端
	 * @return InfluxDb客户端
	 * @throws Exception
	 */
	private InfluxDBClient takeAdminClient() throws Exception {
		// Admin calls never use a caller's connection name; the client is always resolved under
		// "admin".
		return InfluxDBFactory.takeInfluxDBClient("admin", param);
	}
}
