/*
 * Resolves the module paths the Ringo engine asks for into class-path resources by joining names
 * onto a repository path, with no files read until a resource is opened. Child repositories extend
 * that path with a trailing slash and keep a link to their parent, so the root is found by walking
 * up. Each existence, URL or stream call looks the path up again through the class loader, and
 * nothing is cached. The listing methods return empty arrays and times and checksums are zero, so
 * modules can only be reached by name and changes are never detected.
 */
package com.syvevio.packager.ringo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.ringojs.repository.AbstractResource;
import org.ringojs.repository.Repository;
import org.ringojs.repository.Resource;

/**
 * A Ringo repository of class-path resources, read through the class loader of this class (in OSGi, its bundle's), so
 * that the engine finds its modules with no Ringo home on disk.
 */
public class ClasspathRepository implements Repository {

    /**
     * Null only for the root made by the public constructor; getRootRepository climbs these links.
     */
    @Nullable
    private final ClasspathRepository parent;

    /** The resource path of this repository: empty, or ending with a slash. */
    @Nonnull
    private final String path;

    /**
     * Stored and returned by the setter and getter only; no other member reads it.
     */
    private boolean absolute;

    public ClasspathRepository() {
        // The root has the empty path, which exists() reports as present without any lookup.
        this(null, "");
    }

    private ClasspathRepository(@Nullable ClasspathRepository parent, @Nonnull String path) {
        this.parent = parent;
        this.path = path;
    }

    @Nullable
    private static URL find(@Nonnull String resourcePath) {
        // A fresh class-loader lookup on every call, giving null when no such resource is visible.
        return ClasspathRepository.class.getClassLoader().getResource(resourcePath);
    }

    @Override
    public Resource getResource(String name) {
        // No separator is added because path is empty or ends with a slash: path "lib/" and name
        // "x.js" give "lib/x.js".
        return new ClasspathResource(this, path + name);
    }

    @Override
    public Resource[] getResources() {
        return new Resource[0];
    }

    @Override
    public Resource[] getResources(boolean recursive) {
        return new Resource[0];
    }

    @Override
    public Resource[] getResources(String resourcePath, boolean recursive) {
        return new Resource[0];
    }

    @Override
    public Repository[] getRepositories() {
        return new Repository[0];
    }

    @Override
    public Repository getChildRepository(String name) {
        // Keeps the trailing-slash rule for the child: "lib/" with "util" or with "util/" both
        // give "lib/util/".
        return new ClasspathRepository(this, path + name + (name.endsWith("/") ? "" : "/"));
    }

    @Override
    public void setRoot() {
    }

    @Override
    public String getRelativePath() {
        return path;
    }

    @Override
    public long lastModified() {
        return 0;
    }

    @Override
    public long getChecksum() {
        return 0;
    }

    @Override
    public boolean exists() {
        // The root always exists; any other repository exists only if the class loader finds its
        // slash-ended path.
        return path.isEmpty() || find(path) != null;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        // The trailing slash is dropped before taking the last segment: "lib/util/" becomes
        // "lib/util" and then "util"; the root gives "".
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    @Override
    public URL getUrl() {
        return find(path);
    }

    @Override
    public Repository getParentRepository() {
        return parent;
    }

    @Override
    public Repository getRootRepository() {
        return parent == null ? this : parent.getRootRepository();
    }

    @Override
    public String getModuleName() {
        return path;
    }

    @Override
    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    @Override
    public boolean isAbsolute() {
        return absolute;
    }

    @Override
    public String toString() {
        return "ClasspathRepository[" + path + "]";
    }

    private static class ClasspathResource extends AbstractResource {

        @Nonnull
        private final ClasspathRepository owner;

        /**
         * Sets the path and name fields inherited from AbstractResource; name is the text after
         * the last slash, so "lib/x.js" gives "x.js".
         */
        ClasspathResource(@Nonnull ClasspathRepository owner, @Nonnull String resourcePath) {
            this.owner = owner;
            this.path = resourcePath;
            this.name = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
            setBaseNameFromName(name);
        }

        @Override
        public long getLength() {
            // -1 because the size is not known without opening the resource.
            return -1;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            URL url = find(path);
            if (url == null) {
                // A missing resource fails here with the path as message, unlike getUrl, which
                // returns null.
                throw new FileNotFoundException(path);
            }
            return stripShebang(url.openStream());
        }

        @Override
        public long lastModified() {
            return 0;
        }

        @Override
        public boolean exists() {
            return find(path) != null;
        }

        @Override
        public URL getUrl() {
            return find(path);
        }

        @Override
        public Repository getParentRepository() {
            return owner;
        }

        @Override
        public Repository getRootRepository() {
            return owner.getRootRepository();
        }

        @Override
        public String getRelativePath() {
            return path;
        }

        @Override
        public String getModuleName() {
            // Only a ".js" ending is cut: "lib/x.js" gives "lib/x", while "lib/x.json" stays as it
            // is.
            return path.endsWith(".js") ? path.substring(0, path.length() - 3) : path;
        }
    }
}
