/*
 * Exercises the IInfluxDbAdmin returned by InfluxDBFactory.takeIInfluxDBAdmin against the server
 * that StandIn.start launches before any test runs. It covers the organization, bucket,
 * authorization and user lifecycles, plus the permission-list builders. Each lifecycle test
 * creates an entity, reads it back by name or id, updates it and deletes it, then expects the
 * lookup to give null or the list to no longer hold it. The authorization test needs an
 * organization and a bucket both named ipu to exist already, along with a user named admin. The
 * ids helper turns authorization or member lists into id lists for comparison.
 */
package com.ai.ipu.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.influxdb.util.InfluxDBConstance.PermissionType;
import com.influxdb.client.domain.Authorization;
import com.influxdb.client.domain.AuthorizationUpdateRequest;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.Organization;
import com.influxdb.client.domain.Permission;
import com.influxdb.client.domain.PermissionResource;
import com.influxdb.client.domain.ResourceMember;
import com.influxdb.client.domain.User;
import com.influxdb.exceptions.UnauthorizedException;

public class IpuInfluxDBAdminTest {

	/**
	 * JUnit runs this once before this class's tests. StandIn.start only starts a server on its
	 * first call, so every test class can call it.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Anything that is not an Authorization is cast to ResourceMember, so a list holding any other
	 * type fails with ClassCastException.
	 */
	static List<String> ids(List<?> items) {
		return items.stream().map(item -> item instanceof Authorization ? ((Authorization) item).getId() : ((ResourceMember) item).getId())
				.collect(Collectors.toList());
	}

	@Test
	public void organizations() throws Exception {
		IInfluxDbAdmin admin = InfluxDBFactory.takeIInfluxDBAdmin();
		Organization org = admin.createOrganization("org-test");
		assertEquals(org.getId(), admin.findOrganizationByName("org-test").getId());
		// name(...) sets the new name on this same object and returns it, so updateOrganization
		// receives the existing id together with the new name.
		admin.updateOrganization(org.name("org-renamed"));
		assertEquals("org-renamed", admin.findOrganizationByID(org.getId()).getName());

		User user = admin.createUser("member");
		admin.addOrganizationMember(user.getId(), org.getId());
		// The member lookup by organization name must use the new name, and it must list exactly
		// the one user added.
		assertEquals(List.of(user.getId()), ids(admin.getOrganizationMembersWithName("org-renamed")));
		admin.deleteOrganizationMember(user.getId(), org.getId());
		// After the member is removed, the list comes back empty rather than null.
		assertEquals(List.of(), admin.getOrganizationMembers(org.getId()));

		admin.deleteOrganization(org.getId());
		// Looking up a deleted organization by name gives null instead of throwing.
		assertNull(admin.findOrganizationByName("org-renamed"));
	}

	@Test
	public void buckets() throws Exception {
		IInfluxDbAdmin admin = InfluxDBFactory.takeIInfluxDBAdmin();
		// Nothing else in this class creates org-buckets, so the next assertion checks that
		// creating the bucket also created its organization.
		Bucket bucket = admin.createBucketWithName("org-buckets", "bucket-test");
		assertNotNull(admin.findOrganizationByName("org-buckets"));
		assertEquals(bucket.getId(), admin.findBucketByName("bucket-test").getId());
		assertEquals(List.of("bucket-test"), admin.findBucketsByOrgName("org-buckets").stream().map(Bucket::getName).collect(Collectors.toList()));

		// description(...) sets the field on the returned Bucket itself, so updateBucket sends the
		// id that createBucketWithName assigned.
		admin.updateBucket(bucket.description("更新"));
		assertEquals("更新", admin.findBucketByName("bucket-test").getDescription());
		admin.deleteBucket(bucket.getId());
		assertNull(admin.findBucketByName("bucket-test"));
	}

	@Test
	public void authorizations() throws Exception {
		IInfluxDbAdmin admin = InfluxDBFactory.takeIInfluxDBAdmin();
		Organization org = admin.findOrganizationByName("ipu");
		Bucket bucket = admin.findBucketByName("ipu");
		// PermissionType.ALL yields a read and a write permission, as permissionBuilders checks,
		// which is why the authorization carries two.
		Authorization authorization = admin.createAuthorizationWithName("ipu", admin.createBucketPermission(org.getId(), bucket.getId(), PermissionType.ALL));
		assertNotNull(authorization.getToken());
		assertEquals(2, authorization.getPermissions().size());
		assertTrue(ids(admin.findAuthorizationsByOrgId(org.getId())).contains(authorization.getId()));
		// The new authorization must also be found through the user named admin, not only through
		// its organization.
		assertTrue(ids(admin.findAuthorizationsByUserName("admin")).contains(authorization.getId()));

		// The status is changed only on the local object; updateAuthorization must store it, and
		// its result must report INACTIVE.
		authorization.setStatus(AuthorizationUpdateRequest.StatusEnum.INACTIVE);
		assertEquals(AuthorizationUpdateRequest.StatusEnum.INACTIVE, admin.updateAuthorization(authorization).getStatus());
		admin.deleteAuthorization(authorization.getId());
		assertTrue(!ids(admin.findAuthorizationsByOrgId(org.getId())).contains(authorization.getId()));
	}

	@Test
	public void users() throws Exception {
		IInfluxDbAdmin admin = InfluxDBFactory.takeIInfluxDBAdmin();
		// This createUser overload takes a User object, while the organizations test uses the
		// overload that takes a name.
		User user = admin.createUser(new User().name("user-test"));
		assertEquals(user.getId(), admin.findUserWithName("user-test").getId());
		assertEquals("user-test", admin.findUser(user.getId()).getName());

		// The first change passes an empty old password and must succeed. The second passes a
		// wrong old password and must raise UnauthorizedException.
		admin.updateUserPassword(user, "", "secret-1");
		assertThrows(UnauthorizedException.class, () -> admin.updateUserPassword(user, "wrong", "secret-2"));

		admin.deleteUser(user.getId());
		assertNull(admin.findUserWithName("user-test"));
	}

	@Test
	public void permissionBuilders() throws Exception {
		IInfluxDbAdmin admin = InfluxDBFactory.takeIInfluxDBAdmin();
		// The ids here are plain strings and are only inspected in the result. ALL must give READ
		// then WRITE in that order, and the first permission carries the bucket id.
		List<Permission> all = admin.createBucketPermission("org1", "bucket1", PermissionType.ALL);
		assertEquals(List.of(Permission.ActionEnum.READ, Permission.ActionEnum.WRITE), all.stream().map(Permission::getAction).collect(Collectors.toList()));
		assertEquals("bucket1", all.get(0).getResource().getId());

		// A null org id is accepted and stays null on the resource, and READ yields a single
		// permission.
		List<Permission> read = admin.createOrgPermission(null, PermissionType.READ);
		assertEquals(1, read.size());
		assertEquals(Permission.ActionEnum.READ, read.get(0).getAction());
		assertNull(read.get(0).getResource().getOrgID());

		// WRITE yields one WRITE permission whose resource type is dashboards.
		List<Permission> write = admin.createDashboardPermission("org1", "user1", PermissionType.WRITE);
		assertEquals(List.of(Permission.ActionEnum.WRITE), write.stream().map(Permission::getAction).collect(Collectors.toList()));
		assertEquals(PermissionResource.TYPE_DASHBOARDS, write.get(0).getResource().getType());
	}
}
