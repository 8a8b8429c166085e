/*
 * Shows message acknowledgements as one flat list split into three collapsible sections, OK, NOK
 * and NA, each led by a header row and, while the section is open, followed by its recipients. The
 * adapter keeps the three lists and one HeaderData per section, and maps each adapter position to
 * either a header or a list item through the stored header positions. update() must run whenever
 * the lists or open states change, since it recomputes those positions before notifying the view.
 * Tapping a header flips its open state and calls update(). The Callback decides what each row's
 * second line shows and loads attachment photos on demand.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.MessageAcknowledgement;
import eu.valtavik.sapporo.databinding.AckHeaderRowBinding;
import eu.valtavik.sapporo.databinding.AckNameRowBinding;
import eu.valtavik.sapporo.misc.utils.TimeUtils;

import java.util.List;

public class MessageAcknowledgementAdapter extends RecyclerView.Adapter<MessageAcknowledgementAdapter.AcknowledgementCell> {

    private final List<MessageAcknowledgement> mOkList;
    private final List<MessageAcknowledgement> mNokList;
    private final List<MessageAcknowledgement> mNaList;
    private final HeaderData headerDataOk;
    private final HeaderData headerDataNok;
    private final HeaderData headerDataNa;
    private final LayoutInflater layoutInflater;
    private final Resources resources;
    private final Callback callback;
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_ROW = 2;
    /**
     * The OK header always sits at position 0; only the NOK and NA header positions move with the
     * OK and NOK sections' open state and size.
     */
    private final int headerOkIndex = 0;
    /**
     * The starting values 1 and 2 fit only while the OK and NOK sections add no rows, so update()
     * must run before non-empty open lists are bound.
     */
    private int headerNokIndex = 1;
    private int headerNaIndex = 2;

    /**
     * Constructor of Message Acknowledgement Adapter
     * @param okList list of MessageAcknowledgement objects that have OK answer.
     * @param nokList list of MessageAcknowledgement objects that have NOK answer.
     * @param naList list of MessageAcknowledgement objects that have NA answer.
     * @param callback callback.
     */
    public MessageAcknowledgementAdapter(
            final List<MessageAcknowledgement> okList,
            final List<MessageAcknowledgement> nokList,
            final List<MessageAcknowledgement> naList,
            final LayoutInflater layoutInflater,
            final Resources resources,
            final Callback callback) {
        this.mOkList = okList;
        this.mNokList = nokList;
        this.mNaList = naList;
        this.layoutInflater = layoutInflater;
        this.resources = resources;
        this.callback = callback;
        headerDataOk = new HeaderData("OK", resources.getDrawable(R.drawable.ic_message_ok));
        headerDataNok = new HeaderData("NOK", resources.getDrawable(R.drawable.ic_message_nok));
        headerDataNa = new HeaderData("NA", resources.getDrawable(R.drawable.ic_message_na));
        // setCompoundDrawables draws a drawable within its own bounds, so each header icon gets
        // its intrinsic size here once; the same three instances are reused for every header bind.
        headerDataOk.ackIcon.setBounds(0, 0, headerDataOk.ackIcon.getIntrinsicWidth(), headerDataOk.ackIcon.getIntrinsicHeight());
        headerDataNok.ackIcon.setBounds(0, 0, headerDataNok.ackIcon.getIntrinsicWidth(), headerDataNok.ackIcon.getIntrinsicHeight());
        headerDataNa.ackIcon.setBounds(0, 0, headerDataNa.ackIcon.getIntrinsicWidth(), headerDataNa.ackIcon.getIntrinsicHeight());
    }

    /**
     * Updates the adapter to the current state of the lists.
     */
    public void update() {
        // Header counts follow the real list sizes here, which also replaces any different counts
        // passed earlier to update(int, int, int).
        update(mOkList.size(), mNokList.size(), mNaList.size());
    }

    /**
     * Sets the response counts shown in the headers and recalculates the header positions.
     * @param okSize count shown in the OK header
     * @param nokSize count shown in the NOK header
     * @param naSize count shown in the NA header
     */
    public void update(final int okSize, final int nokSize, final int naSize) {
        // These counts are only displayed; the header positions below are computed from the actual
        // list sizes, so the two may differ.
        headerDataOk.responseCount = okSize;
        headerDataNok.responseCount = nokSize;
        headerDataNa.responseCount = naSize;
        // recalculate header positions
        int headerIndex = 0;
        // Worked example with 2 OK, 1 NOK and 3 NA items, all open: the NOK header lands at 0 + 2
        // + 1 = 3 and the NA header at 3 + 1 + 1 = 5; closing OK moves them to 1 and 3.
        headerIndex += headerDataOk.isOpen ? mOkList.size() : 0;
        headerIndex++;
        headerNokIndex = headerIndex;
        headerIndex += headerDataNok.isOpen ? mNokList.size() : 0;
        headerIndex++;
        headerNaIndex = headerIndex;
        // A full rebind is used because whole sections can shift position and no finer change is
        // tracked.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // 3 headers
        int result = 3;
        // A closed section contributes only its header; with the example sizes above and all
        // sections open the count is 3 + 6 = 9.
        if (headerDataOk.isOpen) {
            result += mOkList.size();
        }
        if (headerDataNok.isOpen) {
            result += mNokList.size();
        }
        if (headerDataNa.isOpen) {
            result += mNaList.size();
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it equals one of the three stored header positions,
        // so these must be current for the view types to line up with onBindViewHolder.
        if (position == headerOkIndex || position == headerNokIndex || position == headerNaIndex) {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_ROW;
    }

    @NonNull
    @Override
    public AcknowledgementCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(AckHeaderRowBinding.inflate(layoutInflater, parent, false));
        }
        return new MessageAcknowledgementViewHolder(AckNameRowBinding.inflate(layoutInflater, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AcknowledgementCell holder, int position) {
        final Object data;
        // Sections are checked from last to first so each comparison only has to test a lower
        // bound; an item's index in its list is its distance from its section header minus one. In
        // the example, position 7 maps to mNaList index 7 - 5 - 1 = 1.
        if (position > headerNaIndex) {
            data = mNaList.get(position - headerNaIndex - 1);
        } else if (position == headerNaIndex) {
            data = headerDataNa;
        } else if (position > headerNokIndex) {
            data = mNokList.get(position - headerNokIndex - 1);
        } else if (position == headerNokIndex) {
            data = headerDataNok;
        } else {
            if (position > 0) {
                data = mOkList.get(position - 1);
            } else {
                data = headerDataOk;
            }
        }
        // The raw AcknowledgementCell type lets one call take either a HeaderData or a
        // MessageAcknowledgement; it relies on getItemViewType having chosen the matching holder
        // for this position.
        holder.bind(data);
    }

    /**
     * Common base for both row kinds, so the adapter binds every row through one method whatever
     * it shows.
     */
    abstract class AcknowledgementCell<T> extends RecyclerView.ViewHolder {

        AcknowledgementCell(@NonNull View itemView) {
            super(itemView);
        }

        abstract void bind(T data);
    }

    class MessageAcknowledgementViewHolder extends AcknowledgementCell<MessageAcknowledgement> {

        final AckNameRowBinding binding;

        MessageAcknowledgementViewHolder(final AckNameRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void bind(MessageAcknowledgement item) {
            // Holders are recycled, so the icon, the photo strip and its contents left from a
            // previous item are cleared before binding this one.
            binding.tvAckRowNameLabel.setCompoundDrawables(null,null,null, null);
            binding.llPhotoScroller.setVisibility(View.GONE);
            binding.llPhotoContainer.removeAllViews();
            binding.tvAckRowNameLabel.setText(item.getRecipent());
            // The Callback decides on each bind whether the second line shows the recipient's
            // skills or the message text.
            if (!callback.showAdditionalInformation()) {
                binding.tvAckRowSkillsLabel.setText(item.getSkillsString());
            } else {
                binding.tvAckRowSkillsLabel.setText(item.getMessage());
            }

            final long time = item.getResponse_time();
            // A response time of zero or less counts as no response and leaves the time label
            // empty.
            if (time > 0) {
                binding.tvAckRowTimeLabel.setText(TimeUtils.formatTime(resources, time));
            } else {
                binding.tvAckRowTimeLabel.setText(null);
            }
            if (item.getAttachment_ids().size() > 0) {
                // if it has attachments, draw an attachment icon on the left side of the name.
                final Drawable icon = resources.getDrawable(R.drawable.ic_attachment_20dp);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                binding.tvAckRowNameLabel.setCompoundDrawables(icon, null, null, null);
                // clicklistener for photo scroller
                binding.getRoot().setOnClickListener(v -> {
                    if (binding.llPhotoScroller.getVisibility() != View.VISIBLE) {
                        binding.llPhotoScroller.setVisibility(View.VISIBLE);
                        // if it didn't have any photo before
                        if (binding.llPhotoContainer.getChildCount() == 0) {
                            // load the attachment.
                            callback.loadAttachments(item, binding.llPhotoContainer);
                        }
                    } else {
                        binding.llPhotoScroller.setVisibility(View.GONE);
                    }
                });
            } else {
                // at this point there are no attachments, so remove the click listener.
                binding.getRoot().setOnClickListener(null);
            }
        }
    }

    class HeaderViewHolder extends AcknowledgementCell<HeaderData> implements View.OnClickListener {
        final AckHeaderRowBinding binding;
        private HeaderData headerData;

        HeaderViewHolder(final AckHeaderRowBinding binding) {
            super(binding.getRoot());
            // The listener is set once here; the section it toggles comes from headerData, which
            // bind() replaces each time the holder is reused.
            binding.getRoot().setOnClickListener(this);
            this.binding = binding;
        }

        @Override
        public void bind(HeaderData item) {
            binding.tvAckType.setText(item.ackType);
            binding.tvAckType.setCompoundDrawables(item.ackIcon, null, null, null);
            // A down arrow marks an open section, a right arrow a closed one.
            binding.ivOpenIcon.setImageDrawable(resources.getDrawable(item.isOpen? R.drawable.ic_collapse_hint_arrow_down : R.drawable.ic_collapse_hint_arrow_right));
            binding.tvResponseCount.setText(String.valueOf(item.responseCount));
            headerData = item;
        }

        @Override
        public void onClick(View v) {
            // Toggling changes the shared HeaderData, and update() then recomputes header
            // positions and the item count for the new open state.
            headerData.isOpen = !headerData.isOpen;
            update();
        }
    }

    /**
     * Per-section header state shared between the adapter and whichever header holder currently
     * shows it; isOpen starts true, so every section begins expanded.
     */
    class HeaderData {
        final String ackType;
        final Drawable ackIcon;
        int responseCount;
        boolean isOpen = true;
        HeaderData(final String ackType, final Drawable ackIcon) {
            this.ackType = ackType;
            this.ackIcon = ackIcon;
        }
    }

    /**
     * Supplied by the host: showAdditionalInformation picks the row's second line, and
     * loadAttachments fills the given container with the item's attachment views.
     */
    public interface Callback {
        boolean showAdditionalInformation();
        void loadAttachments(final MessageAcknowledgement item, final LinearLayout badgeContainer);
    }
}
