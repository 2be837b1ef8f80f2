// Stand-in for the Kingdee Cosmic platform (kd.bos): fills the referenced (base-data) objects of loaded bills.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
