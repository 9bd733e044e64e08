/*
 * Starts one embedded Tomcat lazily, on the first url() call, and shares it among all test classes
 * in the JVM. Starting wipes target/it, copies src/main/webapp into a fresh docBase, and creates
 * the protected folder before the context starts. session() reaches into that context's session
 * manager so that tests can change or expire a client's session. stubReport reads the report file
 * under target/it, or returns an empty string while that file does not exist.
 */
package flex.LS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs the web application, as src/main/webapp declares it, once for all tests in an embedded
 * Tomcat 7 on a free loopback port. Its docBase is a copy under target/it, so the protected folder
 * (docBase + LSContext.protectedPath) is target/it/Protected.
 */
public final class TestServer
{
    static final File ROOT = new File("target/it").getAbsoluteFile();
    public static final File PROTECTED = new File(ROOT, "Protected");
    static final File STUB_REPORT = new File(ROOT, "stub-report.txt");

    private static StandardContext context;
    private static String url;

    /**
     * synchronized, so two first callers cannot start two servers. url serves as the started flag
     * and is set only after tomcat.start returns.
     */
    static synchronized String url() throws Exception
    {
        if (url == null)
        {
            delete(ROOT.toPath());
            File docBase = new File(ROOT, "webapps/LS");
            copy(new File("src/main/webapp").toPath(), docBase.toPath());
            PROTECTED.mkdirs();

            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(new File(ROOT, "tomcat").getPath());
            // Port 0 asks for any free port; the real port is read back from the connector after
            // start.
            tomcat.setPort(0);
            tomcat.getConnector().setAttribute("address", "127.0.0.1");
            context = (StandardContext) tomcat.addContext("/LS", docBase.getPath());
            ContextConfig config = new ContextConfig();
            // NoDefaultWebXml leaves out Tomcat's global default descriptor, so only the
            // application's own web.xml configures the context.
            config.setDefaultWebXml(Constants.NoDefaultWebXml);
            context.addLifecycleListener(config);
            tomcat.start();
            url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/LS";
        }
        return url;
    }

    static Session session(String id) throws IOException
    {
        // context is set only inside url(), so the server must have been started first.
        // findSession returns null for an unknown id.
        return context.getManager().findSession(id);
    }

    static String stubReport() throws IOException
    {
        return STUB_REPORT.exists() ? new String(Files.readAllBytes(STUB_REPORT.toPath()), "UTF-8") : "";
    }

    private static void copy(Path from, Path to) throws IOException
    {
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path source : (Iterable<Path>) paths::iterator)
            {
                // Resolving the relative path as a string keeps resolve from rejecting a Path that
                // comes from another file system provider.
                Path target = to.resolve(from.relativize(source).toString());
                // Files.walk yields a directory before its contents, so each target folder exists
                // before files are copied into it.
                if (Files.isDirectory(source))
                    Files.createDirectories(target);
                else
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path root) throws IOException
    {
        if (!Files.exists(root))
            return;
        try (Stream<Path> paths = Files.walk(root))
        {
            // Reverse order puts children before their parents, so each directory is already empty
            // when its own delete runs. The boolean results of File.delete are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
