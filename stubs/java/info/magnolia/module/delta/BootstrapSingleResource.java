// Stand-in for Magnolia's BootstrapSingleResource.
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import java.io.*;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.yaml.snakeyaml.Yaml;

@Slf4j
public class BootstrapSingleResource implements Task {

    private final String name;
    private final String resource;
    private final String workspace;
    private final String parentPath;
    private final String nodeName;
    protected String orderAfter;

    /**
     * The description is dropped here; Magnolia's task keeps it for getDescription.
     */
    public BootstrapSingleResource(String name, String description, String resource) {
        this.name = name;
        this.resource = resource;
        final String[] segments = StringUtils.substringBeforeLast(StringUtils.substringAfterLast(resource, "/"), ".").split("\\.");
        this.workspace = segments[0];
        this.parentPath = "/" + String.join("/", Arrays.copyOfRange(segments, 1, segments.length - 1));
        this.nodeName = segments[segments.length - 1];
    }

    @Override
    public void execute(InstallContext installContext) throws Exception {
        final InputStream in = getClass().getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException("Bootstrap resource not found: " + resource);
        }
        final Map<String, Object> parent = installContext.getNode(workspace, parentPath, true);
        try (in) {
            parent.putAll(resource.endsWith(".yaml") ? new Yaml().load(in)
                    : readSystemView(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
        }
        log.info("Imported {} into {}:{}", resource, workspace, parentPath);
        if (orderAfter != null) {
            final Map<String, Object> siblings = new LinkedHashMap<>(parent);
            final Object node = siblings.remove(nodeName);
            parent.clear();
            siblings.forEach((name, value) -> {
                parent.put(name, value);
                if (name.equals(orderAfter)) {
                    parent.put(nodeName, node);
                }
            });
            parent.putIfAbsent(nodeName, node);
        }
    }

    /**
     * Property values are kept as trimmed text whatever their sv:type, and the values of a
     * multi-valued property run together; a JCR import keeps types and separate values.
     */
    private static Map<String, Object> readSystemView(Element node) {
        final Map<String, Object> content = new LinkedHashMap<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("sv:node".equals(child.getNodeName())) {
                content.putAll(readSystemView((Element) child));
            } else if ("sv:property".equals(child.getNodeName())) {
                content.put(((Element) child).getAttribute("sv:name"), child.getTextContent().trim());
            }
        }
        return Map.of(node.getAttribute("sv:name"), content);
    }
}
