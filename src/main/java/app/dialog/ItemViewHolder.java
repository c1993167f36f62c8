/*
 * Looks up a certificate row's views once and fills them from a CertEntry on each bind. Each bind
 * sets an icon level from the type, the title, the code, a partly masked user id, the start and
 * end dates, and the status.
 */
package app.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import model.CertEntry;

import com.pelvovan.beepay.R;

import util.IntUtils;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ItemViewHolder {

    public final View itemView;

    public final ImageView icon;
    public final TextView titleView;
    public final TextView codeView;
    public final TextView maskedCodeView;
    public final TextView startDateView;
    public final TextView endDateView;
    public final TextView statusView;

    public ItemViewHolder(View itemView) {
        this.itemView = itemView;
        icon = (ImageView) itemView.findViewById(R.id.certIcon);
        titleView = (TextView) itemView.findViewById(R.id.certTitle);
        codeView = (TextView) itemView.findViewById(R.id.certCode);
        maskedCodeView = (TextView) itemView.findViewById(R.id.certMaskedCode);
        startDateView = (TextView) itemView.findViewById(R.id.startDateTime);
        endDateView = (TextView) itemView.findViewById(R.id.endDateTime);
        statusView = (TextView) itemView.findViewById(R.id.certStatus);
        // Storing the holder as the view's tag lets ItemListAdapter get it back when the view is
        // recycled.
        itemView.setTag(this);
    }

    public final void bind(CertEntry entry) {
        // The icon drawable shows the level that IntUtils.levelOf maps the entry type to.
        int level = IntUtils.levelOf(entry.getType());
        icon.setImageLevel(level);
        titleView.setText(entry.label);
        codeView.setText(entry.getCode());
        // Ids that are null or shorter than ten characters are shown as they are.
        if(entry.userId != null && entry.userId.length() >= 10){
            String prefix = entry.userId.substring(0, 10);
            // a letter followed by nine digits gets its characters 4 to 6 masked
            Matcher matcher = Pattern.compile("[a-zA-Z][0-9]{9}").matcher(prefix);
            // Both checks together require the first ten characters to match the pattern in full.
            // For example, A123456789XY becomes A123***789XY, and characters after the tenth are
            // kept.
            if(matcher.find() && matcher.start() == 0 && matcher.end() == prefix.length()){
                char[] chars = entry.userId.substring(0, 10).toCharArray();
                for (int i = 4; i <= 6 && i < chars.length; i++) {
                    chars[i] = '*';
                }
                maskedCodeView.setText(new StringBuilder().append(new String(chars)).append(entry.userId.substring(10, entry.userId.length())).toString());
            } else {
                maskedCodeView.setText(entry.userId);
            }
        } else {
            maskedCodeView.setText(entry.userId);
        }
        // Both dates use this one year-month-day pattern, so the time of day is not shown.
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日");
        startDateView.setText(displayFormat.format(entry.notBefore));

        endDateView.setText(displayFormat.format(entry.notAfter));
        // The status text is the string form of whatever CertState.of returns for the entry's
        // state.
        String formatStatus = String.valueOf(model.CertState.of(entry.state));
        statusView.setText(formatStatus);
    }
}
