/*
 * Adapts the callback interface c onto the outer d kept in field a: items reach d.a(k) unless
 * n.d() returns true, exceptions are logged and end in d.b(), and events send empty message 3
 * through d's field n.
 */
package com.igexin.b.a.b.a.a;

import com.igexin.b.a.b.a.a.a.c;
import com.igexin.b.a.b.e;
import com.igexin.push.util.n;

class g implements c {

    final d a;

    g(d outer) {
        this.a = outer;
    }

    @Override // com.igexin.b.a.b.a.a.a.c
    public void a(k item) {
        // When n.d() is true, the item is dropped here.
        if (!n.d()) {
            this.a.a(item);
        }
    }

    @Override // com.igexin.b.a.b.a.a.a.c
    public void a(Exception exc) {
        com.igexin.b.a.c.b.a("S-SM|w ex = " + exc.toString());
        this.a.b();
    }

    @Override // com.igexin.b.a.b.a.a.a.c
    public void a(e event) {
        this.a.n.sendEmptyMessage(3);
    }
}
