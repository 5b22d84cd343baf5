# Elvanex Lyrics - Spotify helper. SpotifyBridge runs it with Windows PowerShell:
#   powershell.exe -File spotify-helper.ps1 -Match spotify
# It follows the Windows media session whose app id contains -Match and prints one JSON object a line:
#   {"type":"state",...}  whenever the state changes, and at least every second
#   {"type":"cover","key":"<title>|<artist>","png":"<base64>"}  once per track
#   {"type":"idle"}  while no session matches
# Commands arrive one a line on standard input: toggle, next, prev, shuffle, repeat, seek <ms>, quit.
param([string]$Match = "spotify")

$ErrorActionPreference = "Stop"
[Console]::OutputEncoding = [Text.Encoding]::UTF8
Add-Type -AssemblyName System.Runtime.WindowsRuntime
Add-Type -AssemblyName System.Drawing
[void][Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime]
[void][Windows.Storage.Streams.DataReader, Windows.Storage.Streams, ContentType = WindowsRuntime]
[void][Windows.Media.MediaPlaybackAutoRepeatMode, Windows.Media, ContentType = WindowsRuntime]

$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq "AsTask" -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

function Await($operation, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($operation))
    [void]$task.Wait(-1)
    return $task.Result
}

function Send($object) {
    [Console]::Out.WriteLine(($object | ConvertTo-Json -Compress))
    [Console]::Out.Flush()
}

$manager = Await ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) `
    ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])

function Find-Session {
    foreach ($s in $manager.GetSessions()) {
        if ($s.SourceAppUserModelId -and $s.SourceAppUserModelId.ToLowerInvariant().Contains($Match.ToLowerInvariant())) { return $s }
    }
    return $null
}

# The thumbnail as PNG bytes in base64, or $null.
function Get-Cover($properties) {
    if ($null -eq $properties.Thumbnail) { return $null }
    try {
        $stream = Await ($properties.Thumbnail.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
        $size = [uint32]$stream.Size
        $reader = [Windows.Storage.Streams.DataReader]::new($stream.GetInputStreamAt(0))
        [void](Await ($reader.LoadAsync($size)) ([uint32]))
        $bytes = New-Object byte[] $size
        $reader.ReadBytes($bytes)
        $image = [System.Drawing.Image]::FromStream([IO.MemoryStream]::new($bytes))
        $png = New-Object IO.MemoryStream
        $image.Save($png, [System.Drawing.Imaging.ImageFormat]::Png)
        return [Convert]::ToBase64String($png.ToArray())
    } catch {
        return $null
    }
}

# Console.In's ReadLineAsync waits for a whole line on Windows PowerShell; a reader over the raw
# stream returns at once, so the loop goes on while no command has come.
$stdin = [IO.StreamReader]::new([Console]::OpenStandardInput())
$pending = $stdin.ReadLineAsync()
$last = ""
$lastSent = [DateTime]::MinValue
$coverFor = ""

while ($true) {
    $session = Find-Session

    # Commands, one a line.
    while ($pending.IsCompleted) {
        $line = $pending.Result
        if ($null -eq $line) { exit 0 }
        $parts = $line.Trim().Split(" ")
        if ($parts[0] -eq "quit") { exit 0 }
        if ($null -ne $session) {
            try {
                switch ($parts[0]) {
                    "toggle" { [void](Await ($session.TryTogglePlayPauseAsync()) ([bool])) }
                    "next" { [void](Await ($session.TrySkipNextAsync()) ([bool])) }
                    "prev" { [void](Await ($session.TrySkipPreviousAsync()) ([bool])) }
                    "shuffle" {
                        $on = [bool]$session.GetPlaybackInfo().IsShuffleActive
                        [void](Await ($session.TryChangeShuffleActiveAsync(-not $on)) ([bool]))
                    }
                    "repeat" {
                        $mode = [string]$session.GetPlaybackInfo().AutoRepeatMode
                        $next = switch ($mode) { "None" { "List" } "List" { "Track" } default { "None" } }
                        [void](Await ($session.TryChangeAutoRepeatModeAsync([Windows.Media.MediaPlaybackAutoRepeatMode]$next)) ([bool]))
                    }
                    "seek" { [void](Await ($session.TryChangePlaybackPositionAsync([long]$parts[1] * 10000)) ([bool])) }
                }
            } catch {}
        }
        $pending = $stdin.ReadLineAsync()
    }

    if ($null -eq $session) {
        $state = [ordered]@{ type = "idle" }
        $key = "idle"
    } else {
        try {
            $props = Await ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
            $timeline = $session.GetTimelineProperties()
            $info = $session.GetPlaybackInfo()
            $state = [ordered]@{
                type       = "state"
                title      = [string]$props.Title
                artist     = [string]$props.Artist
                album      = [string]$props.AlbumTitle
                status     = [string]$info.PlaybackStatus
                positionMs = [long]$timeline.Position.TotalMilliseconds
                durationMs = [long]($timeline.EndTime - $timeline.StartTime).TotalMilliseconds
                updatedMs  = [long]$timeline.LastUpdatedTime.ToUnixTimeMilliseconds()
                shuffle    = [bool]$info.IsShuffleActive
                repeat     = [string]$info.AutoRepeatMode
                canSeek    = [bool]$info.Controls.IsPlaybackPositionEnabled
            }
            $key = ($state | ConvertTo-Json -Compress)
            $track = $state.title + "|" + $state.artist
            if ($state.title -and $track -ne $coverFor) {
                $coverFor = $track
                $png = Get-Cover $props
                if ($png) { Send ([ordered]@{ type = "cover"; key = $track; png = $png }) }
            }
        } catch {
            $state = [ordered]@{ type = "idle" }
            $key = "idle"
        }
    }

    $now = [DateTime]::UtcNow
    if ($key -ne $last -or ($now - $lastSent).TotalMilliseconds -ge 1000) {
        Send $state
        $last = $key
        $lastSent = $now
    }
    Start-Sleep -Milliseconds 250
}
