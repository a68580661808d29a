/*
 * Response parser that treats every server reply as parsed, without reading its body.
 */
package tech.cylavik.component.mipushcollect;

import com.mobile.base.http.BaseProtocol;

public class CommonProtocol extends BaseProtocol
{
    @Override
    public boolean parseFromJSONProtocol(String result)
    {
        return true;
    }
}
