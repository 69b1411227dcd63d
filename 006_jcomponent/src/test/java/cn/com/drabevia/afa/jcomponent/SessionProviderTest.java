/*
 * Registers a Hibernate SessionFactory and a MyBatis SqlSessionFactory with their holders under
 * the name main. It then checks that the providers hand back the same session on repeated calls,
 * that the session works against an in-memory H2 database, and that getEntityClass resolves class
 * names. The finally blocks close the holders' sessions so none carries into other tests.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.com.drabevia.afa.hibernate.HBSessionHolder;
import cn.com.drabevia.afa.jcomponent.db.Account;
import cn.com.drabevia.afa.jcomponent.db.AccountMapper;
import cn.com.drabevia.afa.mybatis.MBSessionHolder;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

public class SessionProviderTest {

	@Test
	public void hibernateSessionsOfRegisteredFactories() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes, and create-drop builds the Account table from the annotated class.
		SessionFactory factory = new Configuration()
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:hb;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create-drop")
				.addAnnotatedClass(Account.class).buildSessionFactory();
		// the engine's part: register the factories it built
		HBSessionHolder.getHolder().register("main", factory, true);
		try {
			Session session = HBSessionProvider.getSession(null);
			session.beginTransaction();
			session.persist(new Account(1L, "ann"));
			session.getTransaction().commit();
			// Asking by name after asking with null gives the identical session, so the provider
			// reuses one session instead of opening one per call.
			assertSame(session, HBSessionProvider.getSession("main"));
			// Clearing the first-level cache makes the next get read the row back from the
			// database.
			session.clear();
			assertEquals("ann", session.get(Account.class, 1L).getOwner());
			assertSame(Account.class, HBSessionProvider.getEntityClass(Account.class.getName()));
			assertNull(HBSessionProvider.getEntityClass("no.Such"));
		} finally {
			HBSessionHolder.getHolder().closeSessions();
			factory.close();
		}
	}

	@Test
	public void myBatisSessionsOfRegisteredFactories() {
		org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration(
				new Environment("test", new JdbcTransactionFactory(), new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:mb;DB_CLOSE_DELAY=-1", "sa", "")));
		configuration.addMapper(AccountMapper.class);
		MBSessionHolder.getHolder().register("main", new SqlSessionFactoryBuilder().build(configuration), false);
		try {
			SqlSession session = MBSessionProvider.getSession("main");
			AccountMapper mapper = session.getMapper(AccountMapper.class);
			mapper.createTable();
			mapper.insert(new Account(2L, "bob"));
			session.commit();
			assertSame(session, MBSessionProvider.getSession(null));
			assertEquals("bob", mapper.find(2L).getOwner());
			assertSame(Account.class, MBSessionProvider.getEntityClass(Account.class.getName()));
			// Resolving java.lang.String shows the MyBatis lookup is not limited to mapped
			// entities; an unknown name gives null.
			assertSame(String.class, MBSessionProvider.getEntityClass("java.lang.String"));
			assertNull(MBSessionProvider.getEntityClass("no.Such"));
		} finally {
			MBSessionHolder.getHolder().closeSessions();
		}
	}
}
