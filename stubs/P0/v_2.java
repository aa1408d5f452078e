// Stand-in for kotlinx.coroutines.JobSupportKt: the COMPLETING_WAITING_CHILDREN marker (d) and unboxState (l).
package P0;

public final class v_2 {
    public static final Object d = new Object() {
        @Override
        public String toString() {
            return "COMPLETING_WAITING_CHILDREN";
        }
    };

    // An incomplete state kept in a box gives the boxed state; any other state is itself.
    public static Object l(Object state) {
        return state instanceof IncompleteStateBox box ? box.state : state;
    }

    public static final class IncompleteStateBox {
        public final Object state;

        public IncompleteStateBox(Object state) {
            this.state = state;
        }
    }
}
