// Stand-in servers for the programs (WebDAV with ACLs, LDAP): the launcher of stubs/, see README.md.
package org.cyreto.portal.utils.stubs;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import java.util.EnumSet;

import org.apache.slide.authenticate.CredentialsToken;
import org.apache.slide.authenticate.SecurityToken;
import org.apache.slide.common.Domain;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.SlideException;
import org.apache.slide.common.SlideTokenImpl;
import org.apache.slide.common.SlideTokenWrapper;
import org.apache.slide.content.NodeProperty;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.util.logger.SimpleLogger;
import org.apache.slide.webdav.WebdavServlet;
import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in servers for the programs, started in one JVM until it is stopped: the real Slide 2.1
 * WebDAV server (Domain.xml, in-memory stores) in embedded Jetty on 127.0.0.1:8080 and :8181 at
 * /slide and on :80 at /, and an in-memory LDAP directory (people.ldif) on 127.0.0.1:10389.
 */
public class StubServers {
	private static final String NAMESPACE = "slide";
	private static final String SLIDE_NS = "http://jakarta.apache.org/slide/";

	/** Set by the logger when the request thread met the commons-transaction 1.1 release error. */
	private static final ThreadLocal releaseError = new ThreadLocal();

	private static Server webdavServer;

	public static void main(String[] args) throws Exception {
		start();
		webdavServer.join();
	}

	/**
	 * Starts both servers and returns once they listen.
	 */
	public static synchronized void start() throws Exception {
		if (webdavServer != null) {
			return;
		}
		InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), 10389, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
		ldap.importFromLDIF(true, new LDIFReader(StubServers.class.getResourceAsStream("/people.ldif")));
		ldap.startListening();

		Domain.init(StubServers.class.getResource("/Domain.xml"));
		Server server = new Server();
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		addWebdav(server, contexts, 8080, "/slide");
		addWebdav(server, contexts, 8181, "/slide");
		addWebdav(server, contexts, 80, "/");
		server.setHandler(contexts);
		server.start();
		webdavServer = server;
	}

	private static void addWebdav(Server server, ContextHandlerCollection contexts, int port, String contextPath) {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		connector.setName("port" + port);
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		context.setContextPath(contextPath);
		context.setVirtualHosts(new String[] { "@port" + port });
		ServletHolder slide = new ServletHolder(new WebdavServlet());
		slide.setInitParameter("namespace", NAMESPACE);
		context.addServlet(slide, "/");
		context.addFilter(ReleaseErrorFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new SlideLoginService());
		security.addConstraintMapping(mapping);
		contexts.addHandler(context);
	}

	/**
	 * Checks HTTP Basic credentials against the password property of /users/login, as Slide's
	 * realm did under Tomcat.
	 */
	public static class SlideLoginService extends AbstractLoginService {
		public SlideLoginService() {
			setName("Slide DAV Server");
		}

		protected String[] loadRoleInfo(UserPrincipal user) {
			return new String[] { "user" };
		}

		protected UserPrincipal loadUserInfo(String login) {
			try {
				NamespaceAccessToken token = Domain.accessNamespace(new SecurityToken(""), NAMESPACE);
				SlideTokenWrapper slideToken = new SlideTokenWrapper(new SlideTokenImpl(new CredentialsToken(login)));
				slideToken.setForceSecurity(false);
				String userUri = token.getNamespaceConfig().getUsersPath() + "/" + login;
				NodeRevisionDescriptor descriptor = token.getContentHelper().retrieve(slideToken,
						token.getContentHelper().retrieve(slideToken, userUri));
				NodeProperty password = descriptor.getProperty("password", SLIDE_NS);
				if (password == null) {
					return null;
				}
				return new UserPrincipal(login, Credential.getCredential(String.valueOf(password.getValue())));
			} catch (SlideException slideException) {
				return null;
			}
		}
	}

	/**
	 * Slide logs every error that a request ends with here: the NoSuchMethodError of
	 * MultiLevelLock.release (Slide 2.1 was built against commons-transaction 1.0, where it
	 * returned void) is marked for ReleaseErrorFilter and not logged; all else is logged.
	 */
	public static class ReleaseErrorLogger extends SimpleLogger {
		public void log(Object data, String channel, int level) {
			if (data instanceof NoSuchMethodError
					&& String.valueOf(((NoSuchMethodError) data).getMessage()).contains("MultiLevelLock.release")) {
				releaseError.set(Boolean.TRUE);
				return;
			}
			super.log(data, channel, level);
		}
	}

	/**
	 * Keeps the method's own status where WebdavServlet would turn it into a 500 only because of
	 * the release error.
	 */
	public static class ReleaseErrorFilter implements Filter {
		public void init(FilterConfig filterConfig) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			releaseError.remove();
			chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
				public void sendError(int status) throws IOException {
					if (status == SC_INTERNAL_SERVER_ERROR && releaseError.get() != null) {
						releaseError.remove();
						return;
					}
					super.sendError(status);
				}
			});
		}

		public void destroy() {
		}
	}
}
