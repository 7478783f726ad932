/*
 * Adapter that shows a tree of PDF index entries as a flat, indented list. Only top-level entries
 * are loaded at first; each row's button expands a node by inserting its children right after it,
 * or collapses it by removing its rows and, recursively, those of any opened descendants. Rows
 * carry their position on the button and their page number on the title, so the item listener
 * supplied by the caller can read the page from the clicked view.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.PDFIndex;

import java.util.ArrayList;

public class TreeListAdapter extends BaseAdapter {
    Context contx;
    /**
     * Visible rows in display order; each opened row is directly followed by its descendants,
     * which the collapse code relies on.
     */
    ArrayList<TreeListEntity> objects;
    View.OnClickListener mItemListener;

    public TreeListAdapter(Context context, ArrayList<PDFIndex> indexData, View.OnClickListener itemListener) {
        contx = context;
        mItemListener = itemListener;
        objects = new ArrayList<TreeListEntity>();
        populateList(indexData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        try {
            TreeListEntity entity = getItem(position);
            // Listeners are attached only when a row is inflated; they read tags at click time,
            // and the tags are reset on every bind below, so recycled rows still report their
            // current position and page.
            if (convertView == null) {
                convertView = View.inflate(contx, R.layout.row_cell_multilevel, null);
                holder = new ViewHolder();
                holder.txtName = (TextView) convertView.findViewById(R.id.row_cell_text_multilevel);
                holder.tvDummy = (TextView) convertView.findViewById(R.id.row_cell_text_dummy_multilevel);
                holder.btn = (Button) convertView.findViewById(R.id.row_cell_btn_multilevel);
                convertView.setTag(holder);
                holder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CellButtonClickMR(v);
                    }
                });

                holder.txtName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mItemListener != null) {
                            mItemListener.onClick(view);
                        }

                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The button label records the open state, and the click handler reads "+" to decide
            // whether to expand.
            if (entity.HasChild == true) {
                holder.btn.setVisibility(View.VISIBLE);
                if (entity.isOpened == false) {
                    holder.btn.setText("+");
                } else {
                    holder.btn.setText("-");
                }
                holder.btn.setEnabled(true);

            } else {
                holder.btn.setVisibility(View.INVISIBLE);
                holder.btn.setText("");
                holder.btn.setEnabled(false);
            }
            holder.btn.setTag(position);
            holder.txtName.setTag(entity.page);
            holder.txtName.setText(entity.Name);
            String str = "";
            // Indentation is three dashes per level, e.g. level 2 gives "------".
            for (int i = 0; i < entity.level * 3; i++) {
                str += "-";

            }
            holder.tvDummy.setText("" + str);
        } catch (Exception e) {
            Log.d("Exception", "" + e.getMessage());
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return (objects == null ? 0 : objects.size());
    }

    @Override
    public TreeListEntity getItem(int position) {
        return (objects == null ? null : objects.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public TreeListEntity setEntity(int level, ArrayList<PDFIndex> indexData, int i) {
        TreeListEntity e = new TreeListEntity();
        e.isOpened = false;
        e.level = level;
        e.Name = indexData.get(i).getTitoloIndice();
        e.page = indexData.get(i).getNumeroPagina();
        e.me = indexData.get(i);
        // A non-null but empty child list still marks the row as having children, with a count of
        // 0.
        if (indexData.get(i).getFigli() != null) {
            e.HasChild = true;
            e.numOfChild = indexData.get(i).getFigli().size();
        } else {
            e.HasChild = false;
            e.numOfChild = 0;
        }
        return e;

    }

    public void populateList(ArrayList<PDFIndex> indexData) {
        try {
            // Only top-level entries are added here, all at level 0; deeper entries are built when
            // a parent is expanded.
            for (int i = 0; i < indexData.size(); i++) {
                objects.add(setEntity(0, indexData, i));
            }
        } catch (Exception e) {
            Log.d(" populateList Exception", "" + e.getMessage());
        }

    }

    public void CellButtonClickMR(View v) {
        try {
            Button b = (Button) v;
            // The index is the row's current position in the list, taken from the tag set in
            // getView.
            int index = (Integer) b.getTag();
            int size = 0;
            if (objects.get(index).me.getFigli() != null)
                size = objects.get(index).me.getFigli().size();

            // Expanding inserts the children in order after the parent, e.g. [A, B] with A holding
            // A1 and A2 becomes [A, A1, A2, B] at level A.level + 1.
            if (b.getText().toString().equals("+"))// opening
            {
                b.setText("-");
                TreeListEntity[] temp = new TreeListEntity[size];
                int PLevel = objects.get(index).level + 1;
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        temp[i] = setEntity(PLevel, objects.get(index).me.getFigli(), i);
                    }
                }
                objects.get(index).isOpened = true;
                if (temp != null) {
                    int addindex = index + 1;
                    for (int i = 0; i < temp.length; i++) {
                        objects.add(addindex, temp[i]);
                        addindex++;
                    }
                }
            } else // close
            {
                // Collapsing removes the direct children at index + 1, each shifting into that
                // slot after the previous removal; an opened child first has its own descendants
                // removed, e.g. [A, A1, A1a, A2, B] with A1 opened becomes [A, A1, A2, B], then
                // [A, A2, B], then [A, B].
                b.setText("+");
                objects.get(index).isOpened = false;
                int removeindex = index + 1;
                for (int i = 0; i < size; i++) {
                    if (objects.get(removeindex).isOpened == true) {
                        removeChilds(removeindex, objects.get(removeindex).numOfChild);
                    }
                    objects.remove(removeindex);
                }
            }
            notifyDataSetChanged();
        } catch(Exception e){
            notifyDataSetChanged();
            Log.d("Error=", "" + e.getMessage());
        }
    }

    /**
     * One visible row; level sets the indentation and page is handed to the item listener through
     * the title's tag.
     */
    public class TreeListEntity {
        public int level;
        public String Name;
        public boolean HasChild;
        public boolean isOpened;
        public int numOfChild;
        public int page;
        /**
         * Source entry, kept so its children can be built when the row is expanded.
         */
        public PDFIndex me;
    }

    /**
     * Cached child views of an inflated row, stored in the row's tag so recycled rows skip the
     * lookups.
     */
    static class ViewHolder {
        TextView tvDummy;
        Button btn;
        TextView txtName;
    }

    /**
     * Removes the numOfChild rows after the given opened row, recursing into opened ones first so
     * that each next child moves into the same slot.
     */
    public void removeChilds(int index, int numOfChild) {
        int removeindex = index + 1;
        try {
            for (int i = 0; i < numOfChild; i++) {
                if (objects.get(removeindex).isOpened == true) {
                    removeChilds(removeindex, objects.get(removeindex).numOfChild);
                }
                objects.remove(removeindex);
            }
        } catch (Exception e) {
            Log.d("Errro=", "" + e.getMessage());
        }
    }
}
