// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): extra query parameters of a
// request (the fields asked for).
package com.box.restclientv2.requestsbase;

import java.util.ArrayList;
import java.util.List;

public class BoxRequestExtras {
    final List<String> fields = new ArrayList<>();

    public BoxRequestExtras addField(String field) {
        fields.add(field);
        return this;
    }

    public List<String> getFields() {
        return fields;
    }
}
