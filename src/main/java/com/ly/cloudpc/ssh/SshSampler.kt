package com.ly.cloudpc.ssh

object SshSampler {

    // ---- Linux：/proc 下的 CPU %（采样 1s）/ load / uptime / mem / swap / df / net（1s 速率）/
    //     model / cores；每行输出 key=value。

    val LINUX_SCRIPT: String = """
        export LC_ALL=C
        echo "os=linux"
        { printf "host.name="; uname -n 2>/dev/null; printf "\nhost.kernel="; uname -r 2>/dev/null; printf "\n"; }
        awk -F"[ \t]*: " '{v=${'$'}1; if(v=="model name"||v=="Processor"||v=="Hardware"){print "cpu.model="${'$'}2; exit}}' /proc/cpuinfo 2>/dev/null
        awk '/^processor/{c++} END{print "cpu.cores="c+0}' /proc/cpuinfo 2>/dev/null
        { awk 'NR==1{printf "%d %d\n", ${'$'}2+${'$'}3+${'$'}4+${'$'}5+${'$'}6+${'$'}7+${'$'}8+${'$'}9, ${'$'}5+${'$'}6}' /proc/stat; sleep 1; awk 'NR==1{printf "%d %d\n", ${'$'}2+${'$'}3+${'$'}4+${'$'}5+${'$'}6+${'$'}7+${'$'}8+${'$'}9, ${'$'}5+${'$'}6}' /proc/stat; } | awk '{if(NR==1){t1=${'$'}1;i1=${'$'}2}else{dt=${'$'}1-t1;di=${'$'}2-i1;if(dt>0)printf "cpu.percent=%.1f\n",100*(dt-di)/dt;else print "cpu.percent=0.0"}}'
        awk '{print "load.1="${'$'}1"\nload.5="${'$'}2"\nload.15="${'$'}3}' /proc/loadavg 2>/dev/null
        awk '{print "uptime.sec="int(${'$'}1)}' /proc/uptime 2>/dev/null
        awk '/^MemTotal:/{mt=${'$'}2} /^MemFree:/{mf=${'$'}2} /^MemAvailable:/{ma=${'$'}2} /^Buffers:/{bu=${'$'}2} /^Cached:/{ca=${'$'}2} /^SwapTotal:/{st=${'$'}2} /^SwapFree:/{sf=${'$'}2} END{printf "mem.total_kb=%s\nmem.free_kb=%s\n",mt,mf; if(ma!="")printf "mem.available_kb=%s\n",ma; if(bu!="")printf "mem.buffers_kb=%s\n",bu; if(ca!="")printf "mem.cached_kb=%s\n",ca; if(st!="")printf "swap.total_kb=%s\nswap.free_kb=%s\n",st,sf}' /proc/meminfo 2>/dev/null
        df -P -k 2>/dev/null | awk 'NR>1 && ${'$'}1 ~ /\//{gsub(/%/,"",${'$'}5); printf "disk=%s|%d|%d|%d\n", ${'$'}6, ${'$'}2, ${'$'}3, ${'$'}5}'
        { cat /proc/net/dev; sleep 1; cat /proc/net/dev; } | awk '{line=${'$'}0; sub(/^[ \t]+/,"",line); if(line ~ /^[^|]*:/){n=split(line,P,/[: \t]+/); if(n>=10 && P[1]!="lo"){if(P[1] in rx){r=P[2]-rx[P[1]];t=P[10]-tx[P[1]];if(r<0)r=0;if(t<0)t=0;printf "net=%s|%d|%d\n",P[1],r,t}else{rx[P[1]]=P[2];tx[P[1]]=P[10]}}}}'
    """.trimIndent()

    // ---- Windows（Get-CimInstance）：CPU % / uptime / mem / swap / disk / net / cores。
    //     脚本里用 `@` 代替 `$`，最后换行合并为空格并把 `@` 替换回 `$`。
    private val POWERSHELL_BODY: String = """
        @ErrorActionPreference='SilentlyContinue';
        @o=Get-CimInstance Win32_OperatingSystem;
        @p=Get-CimInstance Win32_PerfFormattedData_PerfOS_Processor -Filter 'Name="_Total"';
        "os=windows";
        "host.name=@(@o.CSName)";
        "host.kernel=@(@o.Version)";
        "cpu.cores=@(@o.NumberOfLogicalProcessors)";
        "cpu.percent=@([math]::Round(@p.PercentProcessorTime,1))";
        "uptime.sec=@([int]((Get-Date)-@o.LastBootUpTime).TotalSeconds)";
        "mem.total_kb=@([long]@o.TotalVisibleMemorySize)";
        "mem.free_kb=@([long]@o.FreePhysicalMemory)";
        "swap.total_kb=@([long]@o.SizeStoredInPagingFiles)";
        "swap.free_kb=@([long]@o.FreeSpaceInPagingFiles)";
        Get-CimInstance Win32_LogicalDisk -Filter 'DriveType=3' | ForEach-Object {
          "disk=@(@_.DeviceID)|@([long](@_.Size/1024))|@([long]((@_.Size-@_.FreeSpace)/1024))|@([math]::Round(100*(@_.Size-@_.FreeSpace)/@_.Size,1))";
        };
        Get-CimInstance Win32_PerfFormattedData_Tcpip_NetworkInterface | ForEach-Object {
          "net=@(@_.Name)|@([long]@_.BytesReceivedPersec)|@([long]@_.BytesSentPersec)";
        }
    """.trim().replace("\n", " ").replace("@", "\$")

    fun powershellBody(): String = POWERSHELL_BODY

    /** 用 `-EncodedCommand` 运行已 base64 编码的 PowerShell 脚本。 */
    fun windowsCommand(encodedBase64: String): String =
        "powershell -NoProfile -NonInteractive -ExecutionPolicy Bypass -EncodedCommand $encodedBase64"
}
