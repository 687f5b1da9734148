/*
 * Holds a mutable name, content and boost, all set by the constructor and each replaceable through
 * its setter.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

public class LuceneProperty {
    private String name = null;

    private String content = null;

    private float boost = 0.0f;

    public LuceneProperty(String name, String content, float boost) {
        this.name = name;
        this.content = content;
        this.boost = boost;
    }

    public float getBoost() {
        
        return this.boost;
    }

    public String getContent() {
        
        return this.content;
    }

    public String getName() {
        
        return this.name;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // %f prints six decimals using the default locale; for example, name "title", boost 1.5
        // and content "Report" give title (1.500000) -> "Report".
        return String.format("%s (%f) -> \"%s\"", this.name, Float.valueOf(this.boost), this.content);
    }

}
