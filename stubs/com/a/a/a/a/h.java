// Stand-in for the in-app billing library's purchase details. Nothing is ever bought here, so no
// details are made.
package com.a.a.a.a;

public class h {
}
