/*
 * Replacement of the outside VM-upgrade library (vmupgrade.*), written from the app's callers:
 * the upgrade steps, which are also the points an upgrade resumes from (DialogUtils.getLabel order).
 */
package vmupgrade.codes;

public final class ResumePoints {
    public static final int DATA_TRANSFER = 0, VALIDATION = 1, TRANSFER_COMPLETE = 2, IN_PROGRESS = 3,
            COMMIT = 4;

    private static final String[] LABELS = {"Data transfer", "Data validation", "Transfer complete",
            "Upgrade in progress", "Commit"};

    public static String getLabel(int step) {
        return step >= 0 && step < LABELS.length ? LABELS[step] : "Initialisation";
    }
}
