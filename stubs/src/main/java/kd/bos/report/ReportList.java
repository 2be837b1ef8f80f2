// Stand-in for the Kingdee Cosmic platform (kd.bos): the list control of a report. Its rows come from the report's
// query (played by whoever hosts the report), run again on refresh; rows and selected rows count from 1.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;

public class ReportList {
    private final Supplier<List<DynamicObject>> query;
    private final EntryState entryState = new EntryState();
    private List<DynamicObject> rows = new ArrayList<>();
    private final IReportListModel reportModel = new IReportListModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public DynamicObject getRowData(int row) {
            return row >= 1 && row <= rows.size() ? rows.get(row - 1) : null;
        }
    };

    public ReportList(Supplier<List<DynamicObject>> query) {
        this.query = query;
        refresh();
    }

    public void refresh() {
        rows = new ArrayList<>(query.get());
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int... selectedRows) {
            this.selectedRows = selectedRows;
        }
    }
}
