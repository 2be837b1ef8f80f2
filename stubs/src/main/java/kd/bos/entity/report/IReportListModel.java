// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of a report list (row indexes start at 1).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();

    DynamicObject getRowData(int row);
}
