// Stand-in for the Kingdee Cosmic platform (kd.bos): a field of an entity's metadata, with its default value.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isSysField();

    Object getDefValue();
}
