package sylalin.core;

import java.util.Enumeration;

/**
 * Searches for target nodes within a node structure. Resets (forgets previous
 * results) with each search.
 * 
 * Valid search params: node, defName, type. On a node search, the actual node
 * to search for must have been set with setNode(). If a defName search has
 * specified the defName with setDefName(), then only nodes with that defName
 * will be found. If a node search specifies a subType (of Node) with a call to
 * setType(), then only nodes of that type, or a subtype, will be found.
 * 
 * You can match on any combination of params. The returned path will include
 * the node where the search began.
 */
public class NodeSearcher implements Searcher {
    private boolean collectAll = false;
    private Node targetNode;
    private String defName;
    private String searchType;
    private Node currentPath[], results[][];
    private int depth;

    public NodeSearcher() {
    }

    /**
     * Returns the path from root to the first match, or null when nothing matches. The stored
     * results are cleared first.
     */
    public Node[] searchFirst(Node root) {
        currentPath = null;
        results = null;
        this.collectAll = false;

        searchNode(root, true);

        if (results == null) {
            return null;
        } else {
            return results[0];
        }
    }

    /**
     * The result array grows by one per match.
     */
    private boolean addMatch(Node node) {
        Node[] path;

        if (matches(node)) {
            path = extendPath(node);

            if (results == null) {
                results = new Node[1][];
            } else {
                Node[][] extendedResults = new Node[results.length + 1][];
                System.arraycopy(results, 0, extendedResults, 0, results.length);
                results = extendedResults;
            }

            results[results.length - 1] = path;
            return true;
        }

        return false;
    }

    /**
     * Copies the first depth entries of currentPath and appends the node. For example, [root,
     * group] at depth 2 becomes [root, group, node].
     */
    private Node[] extendPath(Node node) {
        Node[] extendedPath = new Node[depth + 1];

        if (currentPath != null) {
            System.arraycopy(currentPath, 0, extendedPath, 0, depth);
        }

        extendedPath[extendedPath.length - 1] = node;
        return extendedPath;
    }

    public void setNode(Node node) {
        targetNode = node;
    }

    /**
     * Every criterion that has been set must hold. With none set, any non-null node matches.
     */
    private boolean matches(Node node) {
        if (node == null) {
            // can never match
            return false;
        }

        if (targetNode != null) {
            if (targetNode != node) {
                return false;
            }
        }

        if (defName != null) {
            if (!defName.equals(node.getDEFName())) {
                return false;
            }
        }

        if (searchType != null) {
            if (!node.isOfType(searchType)) {
                return false;
            }
        }

        return true;
    }

    public void setDefName(String defName) {
        this.defName = defName;
    }

    public Node[][] searchAll(Node root) {
        currentPath = null;
        results = null;
        this.collectAll = true;

        searchNode(root, true);
        return results;
    }

    private void popDepth() {
        if (depth > 0) {
            depth--;
        }
    }

    // Checks the node itself, then its node fields when recursivelySearchable;
    // currentPath holds the nodes leading to the node being checked
    private boolean searchNode(Node node, boolean recursivelySearchable) {
        Object key;
        Enumeration fields;
        Field field;
        NodeField singleNodeField;
        NodeArrayField multipleNodeField;
        boolean found = false;

        if (addMatch(node)) {
            found = true;
        }

        // In first-match mode the search stops before descending.
        if (found && !collectAll) {
            return true;
        }

        // The node itself is still tested, but its fields are not searched.
        if (!recursivelySearchable) {
            return found;
        }

        // Pushed before visiting children so their paths include this node. popDepth below
        // balances it, and the early returns above happen before the push.
        pushNode(node);

        key = null;
        fields = node.fieldTable.keys();

        // Takes exactly getNumFields keys, so that count must not exceed the keys in fieldTable.
        for (int i = 0; i < node.getNumFields(); i++) {
            key = fields.nextElement();

            field = (Field) node.fieldTable.get(key);

            if (field instanceof NodeArrayField) {
                multipleNodeField = (NodeArrayField) field;

                if (multipleNodeField.nodes == null) {
                    continue;
                }

                // The field decides whether its children's own fields are searched. The children
                // themselves are always tested.
                recursivelySearchable = multipleNodeField.isRecursivelySearchable();

                for (int j = 0; j < multipleNodeField.nodes.length; j++) {
                    if (multipleNodeField.nodes[j] == null) {
                        continue;
                    }

                    if (searchNode(multipleNodeField.nodes[j], recursivelySearchable)) {
                        found = true;

                        if (!collectAll) {
                            break;
                        }
                    }
                }

                multipleNodeField = null;
            } else if (field instanceof NodeField) {
                singleNodeField = (NodeField) field;

                if (singleNodeField.value == null) {
                    continue;
                }

                recursivelySearchable = singleNodeField.isRecursivelySearchable();

                if (searchNode(singleNodeField.value, recursivelySearchable)) {
                    found = true;
                }
            }

            if (found && !collectAll) {
                break;
            }
        }

        key = null;
        fields = null;
        field = null;

        popDepth();
        return found;
    }

    public void setType(String type) {
        searchType = type;
    }

    private void pushNode(Node node) {
        // currentPath is cleared at the start of each search, so every search restarts at depth 0.
        if (currentPath == null) {
            depth = 0;
            currentPath = new Node[10];
        } else if (depth == currentPath.length) {
            Node[] extendedPath = new Node[currentPath.length + 10];
            System.arraycopy(currentPath, 0, extendedPath, 0, currentPath.length);
            currentPath = extendedPath;
        }

        currentPath[depth] = node;
        depth++;
    }
}
