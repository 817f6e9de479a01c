package sylalin.core;

/** Searches a scene graph for nodes. */
public interface Searcher {
  public void setNode(Node node);

  public Node[] searchFirst(Node root);
}
