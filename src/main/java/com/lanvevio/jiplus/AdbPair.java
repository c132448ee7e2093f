/*
 * Checks an action value and a JSON configuration string, then turns them into an invocation of
 * one of four kinds (shell command, broadcast, activity start, service start) with an execution
 * route. The constructor checks the config version and which kind and route may be combined, then
 * normalizes the action. For non-shell kinds it builds the Intent once, so a bad package,
 * component, flags value or extra fails at construction rather than at send time. toIntent reads
 * each config field through getText, which applies sanitize's trim, NUL and length checks.
 * toShellCommand turns a non-shell pair into an am command line.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdbPair{
    /**
     * KIND_LABELS, ROUTE_LABELS and EXTRA_TYPE_LABELS have the same lengths as their value arrays,
     * so an index found by indexOf in one selects the matching entry in the other.
     */
    static final String[] KINDS={"shell","broadcast","activity","service"};
    static final String[] KIND_LABELS={"Shell 指令","发送广播","打开页面","启动服务"};
    static final String[] ROUTES={"auto","root","app","background","local"};
    static final String[] ROUTE_LABELS={"本机 ADB / EVCC","本机 Root","普通发送","后台发送","本机 Shell（无需 Root）"};
    static final String[] EXTRA_TYPES={"string","int","long","float","double","boolean","short"};
    static final String[] EXTRA_TYPE_LABELS={"文字","整数","长整数","小数（Float）","小数（Double）","开关（Boolean）","短整数"};
    final String kind,route,action,rawConfig;
    final JSONObject config;

    /**
     * Linear equals search that returns -1 when the value is absent; a null value also yields -1.
     */
    static int indexOf(String[]values,String value){
        for(int index=0;index<values.length;index++)if(values[index].equals(value))return index;
        return-1;
    }

    /**
     * Null becomes empty before trimming; text containing a NUL character or longer than 16384
     * characters after trimming is rejected.
     */
    static String sanitize(String value){
        String text=value==null?"":value.trim();
        if(text.indexOf(0)>=0||text.length()>16384)throw new IllegalArgumentException("内容过长或包含无效字符");
        return text;
    }

    String getText(String key){
        return sanitize(config.optString(key,""));
    }

    Intent toIntent(){
        if(isShell())throw new IllegalArgumentException("Shell 指令没有 Intent 参数");
        Intent built=new Intent();
        if(!action.isEmpty())built.setAction(action);
        String packageName=getText("package");
        String component=getText("component");
        if(!packageName.isEmpty()){
            // Requires at least two dot-separated segments, each starting with a letter or
            // underscore: "com.example" passes, "example" does not.
            if(!packageName.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+"))throw new IllegalArgumentException("目标包名格式不正确");
            built.setPackage(packageName);
        }
        if(!component.isEmpty()){
            ComponentName target=null;
            // With a slash the text is split as package/class. Without one, a leading dot is
            // resolved against the target package ("com.a" plus ".Main" gives "com.a.Main").
            // Without a slash and without a package, target stays null and the check below rejects
            // it.
            if(component.contains("/"))target=ComponentName.unflattenFromString(component);
            else if(!packageName.isEmpty())target=new ComponentName(packageName,component.startsWith(".")?packageName+component:component);
            // Rejects an empty or whitespace-containing class name, and a component whose package
            // differs from an explicitly given target package.
            if(target==null||target.getClassName().isEmpty()||target.getClassName().matches("(?s).*\\s.*")||!(packageName.isEmpty()||packageName.equals(target.getPackageName())))throw new IllegalArgumentException("组件请填 包名/类名，且与目标包名一致");
            built.setComponent(target);
        }
        String data=getText("data");
        String mime=getText("mime");
        built.setDataAndType(data.isEmpty()?null:Uri.parse(data),mime.isEmpty()?null:mime);
        // Categories may be separated by ASCII or full-width commas; blank entries are skipped.
        for(String category:getText("category").replace('，',',').split(","))if(!category.trim().isEmpty())built.addCategory(category.trim());
        String flags=getText("flags");
        if(!flags.isEmpty())try{
            // The range admits both signed and unsigned 32-bit input, so "-1" and "0xFFFFFFFF"
            // both set every bit after the int cast.
            long value=(flags.startsWith("0x")||flags.startsWith("0X"))?Long.parseLong(flags.substring(2),16):Long.parseLong(flags);
            if(value<Integer.MIN_VALUE||value>0xFFFFFFFFL)throw new NumberFormatException();
            built.setFlags((int)value);
        }catch(NumberFormatException ignored){throw new IllegalArgumentException("Flags 请填 32 位十进制整数或 0x 开头的十六进制数");}
        // These flags are added after setFlags, which replaces all flags, so they survive a
        // user-supplied flags value.
        if(kind.equals("activity"))built.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(route.equals("background"))built.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        JSONArray extras=config.optJSONArray("extras");
        // A present but non-array "extras" value is an error, while a missing one simply means no
        // extras.
        if(config.has("extras")&&extras==null)throw new IllegalArgumentException("附加参数格式不正确");
        if(extras!=null){
            if(extras.length()>64)throw new IllegalArgumentException("附加参数最多 64 项");
            HashSet<String> names=new HashSet<>();
            // NumberFormatException is a subclass of IllegalArgumentException, so parse failures
            // are reported as a type mismatch with the 1-based item number. JSON failures, such as
            // a missing name, type or value, fall through to the generic incomplete-item message.
            for(int index=0;index<extras.length();index++)try{
                JSONObject item=extras.getJSONObject(index);
                String name=sanitize(item.getString("name"));
                String type=item.getString("type");
                String value=item.getString("value");
                if(name.isEmpty()||!names.add(name))throw new IllegalArgumentException("附加参数名称不能为空或重复");
                if(value.indexOf(0)>=0)throw new IllegalArgumentException("附加参数包含无效字符");
                // Numeric values are trimmed before parsing, but string values keep their
                // whitespace. Float and double reject NaN and infinity.
                switch(type){
                    case "string":built.putExtra(name,value);break;
                    case "int":built.putExtra(name,Integer.parseInt(value.trim()));break;
                    case "long":built.putExtra(name,Long.parseLong(value.trim()));break;
                    case "short":built.putExtra(name,Short.parseShort(value.trim()));break;
                    case "float":float floatValue=Float.parseFloat(value.trim());if(Float.isNaN(floatValue)||Float.isInfinite(floatValue))throw new NumberFormatException();built.putExtra(name,floatValue);break;
                    case "double":double doubleValue=Double.parseDouble(value.trim());if(Double.isNaN(doubleValue)||Double.isInfinite(doubleValue))throw new NumberFormatException();built.putExtra(name,doubleValue);break;
                    // Only a literal, untrimmed true or false in any case is accepted; "yes" or "
                    // true" counts as a type mismatch.
                    case "boolean":if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false"))built.putExtra(name,Boolean.parseBoolean(value));else throw new NumberFormatException();break;
                    default:throw new IllegalArgumentException("不支持的附加参数类型");
                }
            }catch(IllegalArgumentException error){throw new IllegalArgumentException("第 "+(index+1)+" 项附加参数："+(error instanceof NumberFormatException?"值与类型不匹配":error.getMessage()));}
            catch(Exception error){throw new IllegalArgumentException("第 "+(index+1)+" 项附加参数不完整");}
        }
        return built;
    }

    boolean isAppRoute(){
        return route.equals("app")||route.equals("background");
    }

    boolean isShell(){
        return kind.equals("shell");
    }

    /**
     * Shell kinds return the normalized command unchanged. Otherwise the am subcommand follows the
     * kind, and services use start-foreground-service from Android O onward. A broadcast for user
     * 0 becomes "am broadcast --user 0 " followed by the Intent's intent: URI passed through
     * AdbCommands.shellQuote.
     */
    String toShellCommand(int userId){
        if(isShell())return action;
        if(userId<0)throw new IllegalArgumentException("当前 Android 用户不可用");
        String manager=kind.equals("broadcast")?"broadcast":kind.equals("activity")?"start":Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?"start-foreground-service":"startservice";
        return "am "+manager+" --user "+userId+" "+AdbCommands.shellQuote(toIntent().toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * The raw length is checked before JSON parsing; a null or empty config defaults to kind shell
     * and route auto. kind and route must be assigned before isShell or isAppRoute is called, and
     * action before toIntent. toIntent runs here only to validate, and its result is discarded.
     * For non-app routes the encoded command, measured with user 0, is capped at 16384 characters.
     */
    AdbPair(String actionValue,String configValue){
        try{
            if(configValue!=null&&configValue.length()>16384)throw new IllegalArgumentException("调用参数过长");
            config=configValue==null||configValue.isEmpty()?new JSONObject():new JSONObject(configValue);
            if(config.has("version")&&config.getInt("version")!=1)throw new IllegalArgumentException("此调用配置版本暂不支持");
            kind=config.optString("kind","shell");
            route=config.optString("route","auto");
            if(indexOf(KINDS,kind)<0||indexOf(ROUTES,route)<0)throw new IllegalArgumentException("调用类型或执行方式不支持");
            if(!isShell()&&route.equals("local"))throw new IllegalArgumentException("此执行方式仅用于 Shell 指令");
            if(isShell()&&isAppRoute())throw new IllegalArgumentException("Shell 指令请选择本机 ADB / EVCC 或本机 Root");
            action=isShell()?AdbCommands.normalizeCommand(actionValue):sanitize(actionValue);
            rawConfig=configValue==null?"":configValue;
            if(!isShell()){
                if(action.isEmpty()&&getText("component").isEmpty()&&getText("data").isEmpty())throw new IllegalArgumentException("请填写动作名称、目标组件或数据地址");
                if(action.matches("(?s).*\\s.*"))throw new IllegalArgumentException("动作名称只填一个 Action；完整命令请选择 Shell 指令");
                toIntent();
                if(!isAppRoute()&&toShellCommand(0).length()>16384)throw new IllegalArgumentException("调用参数编码后过长，请缩短内容");
            }
        }catch(IllegalArgumentException error){throw error;}
        catch(Exception error){throw new IllegalArgumentException("调用参数格式不正确，请检查后重试");}
    }
}
