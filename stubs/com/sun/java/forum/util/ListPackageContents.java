/*
 * 代替品(スタブ)：外部のコードでどのレジストリからも入手できないため、呼ばれるメンバーだけを
 * GuavaのClassPathに委ねて書き直したもの。
 */
package com.sun.java.forum.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.reflect.ClassPath;

/**
 * パッケージに含まれるクラスの一覧
 */
public class ListPackageContents {
    private List<Class> packageContents = new ArrayList<Class>();

    /**
     * @param p 一覧を作るパッケージ
     * @param recursive サブパッケージのクラスも含めるならtrue
     */
    public ListPackageContents(Package p, boolean recursive) {
        ClassLoader loader = ListPackageContents.class.getClassLoader();
        try {
            ClassPath classPath = ClassPath.from(loader);
            for (ClassPath.ClassInfo info : recursive
                    ? classPath.getTopLevelClassesRecursive(p.getName())
                    : classPath.getTopLevelClasses(p.getName())) {
                packageContents.add(info.load());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Class> getPackageContents() {
        return packageContents;
    }
}
