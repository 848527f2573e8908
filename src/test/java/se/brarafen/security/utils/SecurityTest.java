/*
 * Tests the customer-number check in Example.getInvoices and AuthorityInterceptor.intercept
 * against Mockito mocks. The SOAP context mock returns one header map, which each test edits
 * through header. setUp makes alice of Acme a fully authorized caller who holds AUTHORITY and
 * customer number 1001. It also turns both switches on and makes tester the interceptor's
 * authorized user. Each test changes one of these facts, then asserts either the exact
 * SecurityException message or that the call goes through.
 */
package se.brarafen.security.utils;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.interceptor.InvocationContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import se.brarafen.security.utils.interceptors.AuthorityInterceptor;
import se.brarafen.service.bdbservice.business.BDBServiceRemoteI;
import se.brarafen.service.configurationservice.business.ConfigurationServiceRemoteI;

/** Both checks, as the example bean uses them. */
public class SecurityTest
{
	/**
	 * This is "ws-", Example's full class name, a dash and the method name; bdb is stubbed to
	 * grant exactly this string to alice.
	 */
	private static final String AUTHORITY = "ws-se.brarafen.security.utils.Example-getInvoices";
	/**
	 * mc.get returns this same map, so header changes made within a test reach every later call.
	 */
	private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
	@Mock ConfigurationServiceRemoteI cs;
	@Mock BDBServiceRemoteI bdb;
	@Mock WebServiceContext wsc;
	@Mock SOAPMessageContext mc;
	@Mock InvocationContext ctx;
	@InjectMocks AuthorityInterceptor interceptor;
	private Example bean;

	@Before
	public void setUp() throws Exception
	{
		// The mocks are created and injected again for each test instance, and this must happen
		// before any stubbing below.
		MockitoAnnotations.openMocks(this);
		bean = new Example(cs, bdb, wsc);
		when(ctx.getTarget()).thenReturn(bean);
		when(ctx.getMethod()).thenReturn(Example.class.getMethod("getInvoices", String[].class));
		when(ctx.proceed()).thenReturn("invoices");
		when(wsc.getMessageContext()).thenReturn(mc);
		when(mc.get(MessageContext.HTTP_REQUEST_HEADERS)).thenReturn(headers);
		// The two switches differ in their defaults, false for Authority and true for
		// AuthorityInterceptor, and Mockito matches exact arguments, so a call with the other
		// default would get false.
		when(cs.getBoolean("Authority", "use_authority_check", false)).thenReturn(true);
		when(cs.getBoolean("AuthorityInterceptor", "use_authority_check", true)).thenReturn(true);
		when(cs.getString("AuthorityInterceptor", "authorized_user")).thenReturn("tester");
		when(bdb.isAuthorized("alice", AUTHORITY)).thenReturn(true);
		// Mockito compares array arguments by content, so {"1001"} matches while {"1001", "1002"}
		// falls through to the default false.
		when(bdb.hasCustomerNumber("alice", new String[] {"1001"}, "Acme")).thenReturn(true);
		header("UserName", "alice");
		header("OrganizationName", "Acme");
	}

	@Test
	public void isAuthorizedLetsTheUserUseCustomerNumbersItHolds()
	{
		assertEquals("Invoices of customers [1001]", bean.getInvoices(new String[] {"1001"}));
		verify(bdb).hasCustomerNumber("alice", new String[] {"1001"}, "Acme");
	}

	@Test
	public void isAuthorizedRejectsOtherCustomerNumbersUnlessSwitchedOff()
	{
		String[] customerNumbers = {"1001", "1002"};
		assertEquals("User alice is NOT authorized to use function getInvoices in service Example !",
				assertThrows(SecurityException.class, () -> bean.getInvoices(customerNumbers)).getMessage());
		when(cs.getBoolean("Authority", "use_authority_check", false)).thenReturn(false);
		// No exception is thrown here, which shows that the switch alone lets the unheld number
		// 1002 through.
		bean.getInvoices(customerNumbers);
	}

	@Test
	public void interceptorCallsTheMethodForAnAuthorizedUser() throws Exception
	{
		assertEquals("invoices", interceptor.intercept(ctx));
		verify(bdb).isAuthorized("alice", AUTHORITY);
	}

	@Test
	public void interceptorChecksNothingWhenSwitchedOff() throws Exception
	{
		when(cs.getBoolean("AuthorityInterceptor", "use_authority_check", true)).thenReturn(false);
		// With the headers cleared, the call can pass only if the interceptor reads neither header
		// nor service.
		headers.clear();
		assertEquals("invoices", interceptor.intercept(ctx));
		verifyNoInteractions(bdb);
	}

	@Test
	public void interceptorRejectsAMissingOrganizationNameButForTheAuthorizedUser() throws Exception
	{
		headers.remove("OrganizationName");
		assertRejected("No \"OrganizationName\" in header from client call.");
		// The configured authorized user is let through even without an organization name.
		when(cs.getString("AuthorityInterceptor", "authorized_user")).thenReturn("alice");
		assertEquals("invoices", interceptor.intercept(ctx));
	}

	@Test
	public void interceptorRejectsAnUnauthorizedUserButForTheAuthorizedUser() throws Exception
	{
		// bob has no stub for isAuthorized, so the mock answers false.
		header("UserName", "bob");
		assertRejected("Not authorized to do the call.");
		// A header named authorized_user does not count; only a UserName equal to the configured
		// value does.
		header("authorized_user", "tester");
		assertRejected("Not authorized to do the call.");
		header("UserName", "tester");
		assertEquals("invoices", interceptor.intercept(ctx));
	}

	@Test
	public void interceptorRejectsAFailingServiceOrATargetThatIsNoWSBaseI() throws Exception
	{
		when(bdb.isAuthorized("alice", AUTHORITY)).thenThrow(new IllegalStateException());
		assertRejected("Got severe error trying to perform authorization check.");
		// A target that does not implement WSBaseI leaves the interceptor no SOAP context to read.
		when(ctx.getTarget()).thenReturn("no bean");
		assertRejected("No SOAPMessageContext available ==> can't do authorization check.");
	}

	private void header(String name, String value)
	{
		headers.put(name, Collections.singletonList(value));
	}

	private void assertRejected(String message) throws Exception
	{
		assertEquals(message, assertThrows(SecurityException.class, () -> interceptor.intercept(ctx)).getMessage());
		// verify counts every proceed since setUp, so in each test assertRejected must come before
		// any intercept that succeeds.
		verify(ctx, never()).proceed();
	}
}
