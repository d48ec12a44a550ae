package host.anzo.commons.io.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read-only view of one XML element, parsed with the JDK DOM.
 */
public class XmlParser implements AutoCloseable {

    private final Element element;

    private XmlParser(Element element) {
        this.element = element;
    }

    /**
     * Parses the whole resource at once and returns its root element.
     */
    @NotNull
    public static XmlParser fromResource(String path, @NotNull ClassLoader classLoader) throws Exception {
        try (InputStream inputStream = Objects.requireNonNull(classLoader.getResourceAsStream(path), "XML resource not found: " + path)) {
            return new XmlParser(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement());
        }
    }

    /**
     * The attribute's value, or "" when it is absent.
     */
    public String readString(String attribute) {
        return element.getAttribute(attribute);
    }

    public String name() {
        return element.getTagName();
    }

    public String content() {
        return element.getTextContent();
    }

    @NotNull
    public List<XmlParser> children() {
        return children(null);
    }

    /**
     * Child elements with the tag name, or all child elements for a null name.
     */
    @NotNull
    public List<XmlParser> children(@Nullable String name) {
        List<XmlParser> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child && (name == null || name.equals(child.getTagName())))
                children.add(new XmlParser(child));
        }
        return children;
    }

    /**
     * The first child element with the tag name, or null.
     */
    @Nullable
    public XmlParser optChild(String name) {
        List<XmlParser> children = children(name);
        return children.isEmpty() ? null : children.getFirst();
    }

    /**
     * The document is read whole in fromResource, so nothing stays open.
     */
    @Override
    public void close() {
    }
}
