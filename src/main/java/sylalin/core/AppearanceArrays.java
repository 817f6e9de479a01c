package sylalin.core;

import java.util.WeakHashMap;

/**
 * Converts between Appearance and MultiAppearance for a Shape whose geometry takes only the other
 * kind. The node made for a source is kept and reused, and its fields are set again only when
 * the source's values changed.
 */
public class AppearanceArrays {
  /** source node -> the node made for it */
  private static WeakHashMap converted = new WeakHashMap();

  /**
   * resolved[j] = a MultiAppearance with the Appearance's material and, when it has a texture, a
   * DiffuseMap over it on texture mapping 0.
   */
  public static void convertAppearance(NodeArrayField appearance, int j, Node[] resolved) {
    Appearance source = (Appearance) appearance.nodes[j];
    MultiAppearance made = (MultiAppearance) converted.get(source);
    if (made == null) {
      made = new MultiAppearance();
      converted.put(source, made);
    }
    if (made.material.value != source.material.value) {
      made.material.setValue(source.material.value);
    }
    Node texture = source.texture.value;
    if (texture == null) {
      if (made.diffuseMap.value != null) {
        made.diffuseMap.setValue(null);
      }
    } else {
      if (made.diffuseMap.value == null) {
        made.diffuseMap.setValue(new DiffuseMap());
      }
      DiffuseMap map = (DiffuseMap) made.diffuseMap.value;
      if (map.texture.value != texture) {
        map.texture.setValue(texture);
      }
    }
    resolved[j] = made;
  }

  /**
   * resolved[j] = an Appearance with the MultiAppearance's material and the texture of its
   * DiffuseMap, if it has one.
   */
  public static void convertMultiAppearance(NodeArrayField appearance, int j, Node[] resolved) {
    MultiAppearance source = (MultiAppearance) appearance.nodes[j];
    Appearance made = (Appearance) converted.get(source);
    if (made == null) {
      made = new Appearance();
      converted.put(source, made);
    }
    if (made.material.value != source.material.value) {
      made.material.setValue(source.material.value);
    }
    Node texture = source.diffuseMap.value instanceof DiffuseMap
        ? ((DiffuseMap) source.diffuseMap.value).texture.value : null;
    if (made.texture.value != texture) {
      made.texture.setValue(texture);
    }
    resolved[j] = made;
  }
}
