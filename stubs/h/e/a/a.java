// Stand-in for the outside SDK's configuration that MainApplication builds; the SDK itself is not
// served. It only keeps the values it is handed.
package h.e.a;

public final class a {
    public final String apiKey;
    public final String name;
    public final String contact;
    public final boolean flag;

    private a(a_2 builder) {
        this.apiKey = builder.apiKey;
        this.name = builder.name;
        this.contact = builder.contact;
        this.flag = builder.flag;
    }

    /** Builder of the configuration. */
    public static final class a_2 {
        private final String apiKey;
        private String name;
        private String contact;
        private boolean flag;

        public a_2(String apiKey) {
            this.apiKey = apiKey;
        }

        public a_2 b(String name) {
            this.name = name;
            return this;
        }

        public a_2 d(String contact) {
            this.contact = contact;
            return this;
        }

        public a_2 c(boolean flag) {
            this.flag = flag;
            return this;
        }

        public a a() {
            return new a(this);
        }
    }
}
