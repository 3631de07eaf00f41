#!/bin/sh
echo "hello.sh was given $# arguments: $*"
